/*
 * After idleTimeout seconds, if the session is still created, stops the microphone when it is
 * running, clears the speech flag and buffer, and resets the VAD. A VAD reset exception is logged
 * and swallowed.
 */
package app.speech2

import android.util.Log
import com.daltenix.eyeEar.utils.printLog
import kotlinx.coroutines.delay

class NoAnswerTimeoutJob(private val client: SpeechSessionManager) {
    suspend fun run() {
        delay(client.idleTimeout * 1000L)
        if (!client.sessionCreated) return
        // 发送结束标识
        printLog(Log.DEBUG, "noAnswerTimeoutJob 发送结束标识")
        if (client.microphoneRunning) {
           client.stopMicrophone()
        }
        client.speechDetected = false
        client.speechBuffer.reset()
        try {
            client.vad.reset()
        } catch (e: Exception) {
            e.printStackTrace()
            printLog(Log.DEBUG,"noAnswerTimeoutJob vadException: $Unit")
        }
    }
}
