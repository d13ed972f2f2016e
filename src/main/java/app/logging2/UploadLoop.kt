/*
 * Waits before each flush, so the first upload comes one interval after start; stops once
 * cancelled.
 */
package app.logging2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.uploadLoop(intervalMillis: Long) {
    while (isActive) {
        delay(intervalMillis)
        ReportCache.flushReports()
    }
}
