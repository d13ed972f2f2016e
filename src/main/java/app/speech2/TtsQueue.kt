package app.speech2

import com.daltenix.eyeEar.data.TtsOverseaTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Speaks queued translations one after another on [scope]; [listener] runs each time the queue
 * falls idle.
 */
class TtsQueue(scope: CoroutineScope) {
    @JvmField val channel = Channel<TtsOverseaTask>(Channel.UNLIMITED)
    @JvmField val job: Job = scope.launch { TtsTaskLambda(this@TtsQueue)() }
    @JvmField @Volatile var queuedCount = 0
    @JvmField @Volatile var executingCount = 0
    @JvmField var listener: Runnable? = null

    fun enqueue(task: TtsOverseaTask) {
        queuedCount++
        channel.trySend(task)
    }

    /** The task's text, spoken in its language; each audio chunk goes out as (bytes, "TTS", qid, index). */
    suspend fun speak(task: TtsOverseaTask) {
        InterpreterHolder.INSTANCE.textToSpeech(task.language, task.text, { bytes ->
            task.onResultAudioBytes(bytes.copyOf(), "TTS", task.qid, task.initialIndex)
        }, {})
    }

    fun release() {
        if (queuedCount == 0 && executingCount == 0) listener?.run()
    }
}
