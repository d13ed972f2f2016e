package app.speech2

import speech.recognition.SpeechTranslationTask
import java.util.concurrent.ConcurrentHashMap

/** The running translation tasks by id, and the one started last. */
class MsSdkTaskProvider private constructor() {
    class Registry {
        val tasks: MutableMap<String, SpeechTranslationTask> = ConcurrentHashMap()
    }

    val registry = Registry()

    @Volatile
    var currentTask: SpeechTranslationTask? = null

    companion object {
        val instance: MsSdkTaskProvider by lazy { MsSdkTaskProvider() }
    }
}
