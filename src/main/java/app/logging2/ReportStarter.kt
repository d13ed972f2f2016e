/*
 * Stamps the start time and stores the report under the key, replacing any entry with that key.
 */
package app.logging2

import com.daltenix.eyeEar.data.ReportData

import kotlinx.coroutines.sync.withLock

/**
 * 开启一个主动上报
 *
 * @param data 数据
 */
suspend fun startReport(data: ReportData, key: String) {
    ReportCache.mutex.withLock {
        data.startTime = System.currentTimeMillis()
        ReportCache.reports[key] = data
    }
}
