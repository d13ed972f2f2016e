package app.logging2

import com.daltenix.eyeEar.data.ReportData
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Starts [report] under [reportId] in the report cache, launched by ReportBuilder. */
class ReportSubmitTask(
    private val report: ReportData,
    private val reportId: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = startReport(report, reportId)
}
