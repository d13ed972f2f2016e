package speech.recognition

/** Runs when a task's TTS queue falls idle: a stopped task then completes and its queue closes. */
class QueueCallback(@Suppress("unused") private val kind: Int, private val task: SpeechTranslationTask) : Runnable {
    override fun run() {
        if (!task.stopped) return
        task.onComplete.invoke()
        task.ttsQueue?.let {
            it.job.cancel(null)
            it.channel.close(null)
        }
    }
}
