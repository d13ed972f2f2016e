/*
 * Suspends on the lazily created task's summary query, then passes the text to onResult; if the
 * query throws, onResult is never called.
 */
package com.daltenix.eyeEar.apis

import app.speech2.EisTask

/**
 * 查询会议纪要
 */
suspend fun queryMeetingSummaryTemp(onResult: (String) -> Unit) {
    val value = EisTask.lazyInstance.value
    val s = value.queryMeetingSummary()
    onResult(s)
}
