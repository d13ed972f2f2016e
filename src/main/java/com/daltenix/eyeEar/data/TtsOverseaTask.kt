/*
 * Bundles language, text, qid and a starting index with a callback taking four untyped arguments.
 */
package com.daltenix.eyeEar.data


data class TtsOverseaTask(
    val language: String,
    val text: String,
    val qid:String,
    val initialIndex: Int,
    val onResultAudioBytes: (Any?, Any?, Any?, Any?) -> Unit
)
