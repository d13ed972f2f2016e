package app.speech2

import network.MeetingSummaryRepository

/** The meeting-summary templates of the backend. */
class EisTask {
    suspend fun queryMeetingSummary(): String = MeetingSummaryRepository.getInstance().templates()

    companion object {
        val lazyInstance: Lazy<EisTask> = lazy { ServiceHolder.INSTANCE }
    }
}
