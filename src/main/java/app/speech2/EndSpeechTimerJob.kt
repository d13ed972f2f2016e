/*
 * Waits bufferSize seconds in the calling coroutine, then calls client.endSpeech(); cancelling
 * that coroutine during the wait skips the call.
 */
package app.speech2

import android.util.Log
import com.daltenix.eyeEar.utils.printLog
import kotlinx.coroutines.delay

class EndSpeechTimerJob(private val client: SpeechSessionManager) {
    suspend fun run() {
        delay(client.bufferSize * 1000L)
        printLog(Log.DEBUG,"restartEndSpeechTimer 发送结束标识")
        client.endSpeech()
    }
}
