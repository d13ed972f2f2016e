/*
 * Second no-argument action object; invoking it has no effect.
 */
package com.daltenix.eyeEar.apis

internal object SimultaneousOverseasAction2 : () -> Unit {
    override fun invoke() {
        // Does nothing.
    }
}
