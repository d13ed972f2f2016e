/*
 * Reports an engine start; isActive is computed from state on each read rather than stored.
 */
package com.telmeza.obtunesdk.audio.aec

data class AecStartResult(
    val state: AecEngineState,
    val engine: String,
    val startupHopMs: Double? = null,
    val message: String? = null
) {
    val isActive: Boolean
        get() = state == AecEngineState.ACTIVE
}
