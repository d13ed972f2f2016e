/*
 * Stateless no-argument action object; invoking it does nothing.
 */
package com.daltenix.eyeEar.apis

internal object SimultaneousOverseasAction1 : () -> Unit {
    override fun invoke() {
        // Does nothing.
    }
}
