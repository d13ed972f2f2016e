/*
 * Holds one stored memory entry and turns its ISO-8601 creation and modification strings into
 * epoch timestamps through iso8601ToTimestamp, which returns milliseconds by default.
 */
package com.daltenix.eyeEar.data

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

data class MemoryData(
    val memoryId: String,
    val topic: String,
    val content: Map<String, String>,
    val gmtCreate: String?,
    val gmtModified: String?,
    val displayContent: String?,
){
    fun createTimeStamp(): Long {
        // A null or empty string gives 0, but a present string that fails to parse gives -1, so
        // callers can tell the two cases apart.
        if ((gmtCreate ?: "").isNotEmpty()){
            return iso8601ToTimestamp(gmtCreate)
        }
        return 0L
    }

    fun modifiedTimeStamp(): Long {
        if ((gmtModified ?: "").isNotEmpty()){
            return iso8601ToTimestamp(gmtModified)
        }
        return 0L
    }
}



// Returns -1 when the string is empty or not a valid ISO-8601 offset date-time.
fun iso8601ToTimestamp(timeStr: String?, isMillisecond: Boolean = true): Long {
    if (timeStr.isNullOrEmpty()) {
        return -1L
    }
    return try {
        // The formatter requires an explicit offset such as Z or +08:00, so text without an offset
        // throws and the function returns -1.
        val offsetDateTime = OffsetDateTime.parse(timeStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        val instant = offsetDateTime.toInstant()
        if (isMillisecond) {
            instant.toEpochMilli()
        } else {
            instant.epochSecond
        }
    } catch (e: DateTimeParseException) {
        e.printStackTrace()
        -1L
    }
}
