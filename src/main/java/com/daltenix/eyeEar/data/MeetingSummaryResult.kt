/*
 * Holds a response whose payload is a plain string, alongside code and message.
 */
package com.daltenix.eyeEar.data

data class MeetingSummaryResult(
    val code: Int? = null,
    val data: String? = null,
    val message: String? = null
)
