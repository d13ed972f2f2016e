/*
 * Lists the three echo-engine states; AecStartResult.isActive is true only for ACTIVE.
 */
package com.telmeza.obtunesdk.audio.aec

enum class AecEngineState {
    ACTIVE,

    UNAVAILABLE,

    STOPPED
}
