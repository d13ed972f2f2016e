package app.logging2

import com.google.gson.Gson

import kotlinx.coroutines.sync.withLock

/**
 * 主动上报结束
 *
 * @param timeLen 耗时
 */
suspend fun finishReport(key: String, timeLen: Int?, takeChar: Int?) {
    // An unknown or already finished key does nothing.
    ReportCache.mutex.withLock {
        val data = ReportCache.reports[key]
        if (data == null) {
            return
        }
        data.endTime = System.currentTimeMillis()
        if (timeLen != null)
            data.timeLen = timeLen
        if (takeChar != null)
            data.takeChar = takeChar

        // The whole list is read, appended and rewritten under the lock, so concurrent finishes
        // keep each other's entries.
        val reportList = ReportCache.loadReports()
        reportList.add(data)
        ReportCache.cacheFile.writeText(Gson().toJson(reportList))
        ReportCache.reports.remove(key)
    }
}
