/*
 * Finishes a report begun by startReport. It stamps the end time and any given counts, appends the
 * report to the cached JSON file, and drops it from memory. ReportFinisher wraps the call as a
 * suspend block that can be launched.
 */
package app.logging2

import com.google.gson.Gson

import kotlinx.coroutines.sync.withLock

/**
 * 主动上报结束
 *
 * @param timeLen 耗时
 */
suspend fun finishReport(key: String, timeLen: Int?, takeChar: Int?) {
    ReportCache.mutex.withLock {
        val data = ReportCache.reports[key]
        // An unknown or already finished key does nothing, so a repeated call is harmless.
        if (data == null) {
            return
        }
        data.endTime = System.currentTimeMillis()
        if (timeLen != null)
            data.timeLen = timeLen
        if (takeChar != null)
            data.takeChar = takeChar

        // The whole file is read, changed and rewritten under the lock, so flushReports never
        // reads a partial list.
        val reportList = ReportCache.loadReports()
        reportList.add(data)
        ReportCache.cacheFile.writeText(Gson().toJson(reportList))
        // The report is removed only after the write, so a failed write leaves it in memory.
        ReportCache.reports.remove(key)
    }
}

/** Finishes the report [key], launched where a session ends. */
class ReportFinisher @JvmOverloads constructor(
    private val key: String,
    private val timeLen: Int?,
    private val takeChar: Int?,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>? = null,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = finishReport(key, timeLen, takeChar)
}
