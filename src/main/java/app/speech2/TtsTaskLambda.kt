/*
 * Runs TtsQueue tasks one at a time from its channel, moving each from the queued count to the
 * executing count while it speaks.
 */
package app.speech2

import com.daltenix.eyeEar.data.TtsOverseaTask
import java.util.concurrent.CancellationException

class TtsTaskLambda(private val owner: TtsQueue)  {
    suspend operator fun invoke() {
        for (task in owner.channel) {
            task as TtsOverseaTask
            owner.queuedCount--
            owner.executingCount++
            try {
                owner.speak(task)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                owner.executingCount--
                owner.release()
            }
        }
    }
}
