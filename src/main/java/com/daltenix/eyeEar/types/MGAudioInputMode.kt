/*
 * Two input modes, manual and continuous, carrying the integer codes 1 and 2.
 */
package com.daltenix.eyeEar.types

sealed class MGAudioInputMode(val type: Int) {
    object MGAudioInputModeManual : MGAudioInputMode(1)
    object MGAudioInputModeContinuous : MGAudioInputMode(2)
}
