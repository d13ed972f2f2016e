/*
 * Closed set of audio output formats, each carrying its type string.
 */
package com.daltenix.eyeEar.data

sealed class OutputAudioFormat(val type: String) {
    object opus : OutputAudioFormat("opus")

    object pcm : OutputAudioFormat("pcm")

    object pcmRaw : OutputAudioFormat("pcm_raw")
}
