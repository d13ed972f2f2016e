package com.daltenix.eyeEar.data

import V3.e_2

/**
 * Data class equality and copy() include onResultAudioBytes, not only the text fields.
 */
data class TtsOverseaTask(
    val language: String,
    val text: String,
    val qid:String,
    val initialIndex: Int,
    val onResultAudioBytes: e_2
)
