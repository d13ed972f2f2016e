/*
 * Voice activity states: no speech, speech start and speech end, coded 0, 1 and 2.
 */
package com.daltenix.eyeEar.types

sealed class MGVADState(val state: Int) {
    /// 无语音
    object MGVADStateSpeechNone : MGVADState(0)

    /// 语音开始
    object MGVADStateSpeechStart : MGVADState(1)

    /// 语音结束
    object MGVADStateSpeechEnd : MGVADState(2)
}
