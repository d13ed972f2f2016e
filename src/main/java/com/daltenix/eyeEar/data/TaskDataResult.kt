/*
 * Holds a task result's transcription and summarization strings, either possibly null.
 */
package com.daltenix.eyeEar.data

data class TaskDataResult(
    val Transcription: String? = null,
    val Summarization: String? = null,
)
