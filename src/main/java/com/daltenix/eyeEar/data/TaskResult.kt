/*
 * Wraps a nested response and reads task fields through null-safe chains, so a missing level
 * yields null or an empty string.
 */
package com.daltenix.eyeEar.data

data class TaskResult(
    val code: Int? = null,
    val data: TaskData? = null,
    val message: String? = null,
) {
    fun getTaskId(): String? {
        return data?.Data?.TaskId
    }

    fun isCompleted(): Boolean {
        // A null status counts as not completed; matching ignores case.
        return (data?.Data?.TaskStatus ?:"").equals("Completed",ignoreCase = true)
    }

    fun getTranscriptionUrl(): String {
        // Returns an empty string, never null, when any level is missing.
        return data?.Data?.Result?.Transcription ?: ""
    }

    fun getSummarizationUrl(): String {
        return data?.Data?.Result?.Summarization ?: ""
    }

}
