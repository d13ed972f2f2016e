/*
 * Wraps a summary response and derives two state flags from code, success and data.status.
 */
package com.daltenix.eyeEar.data

data class MeetingSummary(
    val code: Int? = null,
    val success: Boolean? = null,
    val data: MeetingSummaryData? = null,
    val message: String? = null
) {
    /**
     * True only when code is 0, success is true and data.status is 1.
     */
    val isLoading: Boolean
        get() = code != null && code == 0 && success == true && data != null && data.status != null && data.status == 1
    /**
     * Same checks as isLoading but needs status 2, so any other status leaves both flags false.
     */
    val isSuccess:Boolean
        get() = code != null && code == 0 && success == true && data != null && data.status != null && data.status == 2

}
