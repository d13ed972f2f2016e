package app.speech2

import app.tts.TtsSpeaker
import com.daltenix.eyeEar.data.TtsOverseaTask
import java.util.concurrent.CancellationException

class TtsTaskLambda(private val owner: TtsSpeaker)  {
    suspend operator fun invoke() {
        for (task in owner.channel) {
            task as TtsOverseaTask
            owner.pendingCount--
            owner.activeCount++
            try {
                kotlin.run { owner.speak(task) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so this loop ends with its coroutine; any other failure
                // is logged and the next task runs.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                owner.activeCount--
                owner.release()
            }
        }
    }
}
