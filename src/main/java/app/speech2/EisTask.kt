package app.speech2

import com.daltenix.eyeEar.data.ChatBodyRequest
import network.MeetingSummaryRepository

/** The meeting-summary templates of the backend. */
class EisTask {
    suspend fun queryMeetingSummary(): String = MeetingSummaryRepository.getInstance().templates()

    /** Streams a chat answer to [callback]. */
    suspend fun sendChat(body: ChatBodyRequest, callback: (String) -> Unit) =
        MeetingSummaryRepository.getInstance().chat(body, callback)

    companion object {
        val lazyInstance: Lazy<EisTask> = lazy { ServiceHolder.INSTANCE }
    }
}
