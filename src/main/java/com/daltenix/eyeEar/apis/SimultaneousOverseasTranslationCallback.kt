/*
 * No-op handler with the same five-argument function type as the SDK event callback; all arguments
 * are discarded.
 */
package com.daltenix.eyeEar.apis

internal object SimultaneousOverseasTranslationCallback :(String, Map<String, String>, String, Int?, String) -> Unit{
    override fun invoke(
        start: String,
        model: Map<String, String>,
        params: String,
        newEndTime: Int?,
        isFinal: String
    ) {
        // Ignores the callback.
    }
}
