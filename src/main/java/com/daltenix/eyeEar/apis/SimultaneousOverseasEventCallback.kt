/*
 * No-op handler for a four-argument event callback; every invocation is discarded.
 */
package com.daltenix.eyeEar.apis

internal object SimultaneousOverseasEventCallback :(String, String, String, Int?) -> Unit{
    override fun invoke(event: String, start: String, end: String, newEndTime: Int?) {
        // Ignores the callback.
    }

}
