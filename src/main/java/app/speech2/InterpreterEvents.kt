/*
 * Bridges Azure speech-translation events to caller callbacks for live interpretation, and adds
 * helpers for streamed and image-recognition answers. Interim results are launched on the
 * interpreter's workScope. Final results go through recognized, which repeats the text path and
 * then speaks the target-language translation with the interpreter's textToSpeech. Each final
 * result raises interpreter.eventCount, and that count tags both the spoken audio and the audio
 * the recognizer synthesises. The coroutine classes are suspend functions that take a scope; their
 * completion argument is ignored, and NoContinuation fills it where they are called directly.
 */
package app.speech2

import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.utils.JsonUtils
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs
import com.microsoft.cognitiveservices.speech.util.EventHandler
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The audio queue and job of one stream interpretation. */
class InterpretationSession(scope: CoroutineScope) {
    /**
     * Unlimited, so senders never suspend or fail for lack of room; audio that is never read keeps
     * growing the queue.
     */
    val channel = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * A child of the scope's Job, so cancelling the scope cancels it. A failing child of this job
     * leaves its siblings running.
     */
    val job: Job = SupervisorJob(scope.coroutineContext[Job])
}

/** Interim translation events: text to both callbacks, on the interpreter's work scope. */
class RecognizingListener(
    private val interpreter: SimultaneousInterpreter,
    private val onResult: (Any?, Any?, Any?, Any?) -> Unit,
    private val stream: SimultaneousInterpretationStreamtrans,
    private val onTranslation: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    @Suppress("unused") private val kind: Int,
) : EventHandler<TranslationRecognitionEventArgs> {
    override fun onEvent(sender: Any?, args: TranslationRecognitionEventArgs) {
        // Launched, so the SDK's event thread returns at once and each interim event runs in its
        // own coroutine.
        interpreter.workScope.launch {
            TranslationResultCoroutine(null, interpreter, onResult, onTranslation, stream, args).invoke(this, NoContinuation)
        }
    }
}

class SessionStartedListener(private val callback: () -> Unit, @Suppress("unused") private val kind: Int) :
    EventHandler<SessionEventArgs> {
    override fun onEvent(sender: Any?, args: SessionEventArgs) = callback()
}

/** Session end: tells the caller and drops the interpreter's recognizer. */
class SessionStoppedListener(
    private val callback: () -> Unit,
    private val interpreter: SimultaneousInterpreter,
    @Suppress("unused") private val kind: Int,
) : EventHandler<SessionEventArgs> {
    override fun onEvent(sender: Any?, args: SessionEventArgs) {
        // Cleared before the callback, so anything the callback runs already finds no recognizer.
        interpreter.translationRecognizer = null
        callback()
    }
}

/**
 * A final translation: the text to both callbacks (as the interim events), then the translation
 * spoken in the target language to [onAudio] as (bytes, reason, qid, count).
 */
private suspend fun recognized(
    args: TranslationRecognitionEventArgs,
    interpreter: SimultaneousInterpreter,
    onRecognizing: (Any?, Any?, Any?, Any?) -> Unit,
    stream: SimultaneousInterpretationStreamtrans,
    onRecognized: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    onAudio: (Any?, Any?, Any?, Any?) -> Unit,
) {
    // Raised first and read again after the text call. The audio below carries this result's
    // number unless another final result raised the count in between.
    interpreter.eventCount++
    TranslationResultCoroutine(null, interpreter, onRecognizing, onRecognized, stream, args).invoke(interpreter.workScope, NoContinuation)
    val language = SimultaneousInterpreter.toLanguageCode(stream.to)
    // Takes the first translation whose key is a prefix of the language code; a key "de" would
    // match a code "de-DE". With no match the function returns, and nothing is spoken.
    val text = args.result.translations.entries.firstOrNull { language.startsWith(it.key) }?.value ?: return
    val reason = args.result.reason.name
    val count = interpreter.eventCount
    // Each audio buffer is copied before it reaches onAudio, and a missing qid is sent as an empty
    // string.
    interpreter.textToSpeech(stream.to, text, { bytes -> onAudio(bytes.copyOf(), reason, stream.qid ?: "", count) }, {})
}

/** An unused completion for the Java-shaped coroutine classes called directly. */
private object NoContinuation : Continuation<Any?> {
    /**
     * Unconfined, and resumeWith discards its result, so any value or exception handed to it is
     * lost.
     */
    override val context = Dispatchers.Unconfined
    override fun resumeWith(result: Result<Any?>) = Unit
}

class TranslationRecognizedCoroutine(
    private val args: TranslationRecognitionEventArgs,
    private val onRecognizing: (Any?, Any?, Any?, Any?) -> Unit,
    private val stream: SimultaneousInterpretationStreamtrans,
    private val interpreter: SimultaneousInterpreter,
    private val onRecognized: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onAudio: (Any?, Any?, Any?, Any?) -> Unit,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        recognized(args, interpreter, onRecognizing, stream, onRecognized, onAudio)
}

/**
 * Takes the same path as TranslationRecognizedCoroutine; keyResult is kept but never read.
 */
class TranslationKeyResultCoroutine(
    private val args: TranslationRecognitionEventArgs,
    private val interpreter: SimultaneousInterpreter,
    private val onRecognizing: (Any?, Any?, Any?, Any?) -> Unit,
    private val stream: SimultaneousInterpretationStreamtrans,
    @Suppress("unused") private val keyResult: KeyResult,
    private val onRecognized: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onAudio: (Any?, Any?, Any?, Any?) -> Unit,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        recognized(args, interpreter, onRecognizing, stream, onRecognized, onAudio)
}

/** Audio the recognizer synthesised, to [onSynthesis] as (bytes, reason, qid, count). */
class TranslationSynthesisCoroutine(
    private val args: TranslationSynthesisEventArgs,
    private val onSynthesis: (Any?, Any?, Any?, Any?) -> Unit,
    private val stream: SimultaneousInterpretationStreamtrans,
    private val interpreter: SimultaneousInterpreter,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val audio = args.result.audio
        // Zero-length audio is dropped. The count is read, not raised, so this audio shares the
        // number of the latest final result.
        if (audio.isNotEmpty()) onSynthesis(audio, args.result.reason.name, stream.qid ?: "", interpreter.eventCount)
    }
}

/** One line of a streamed ("data:") answer: the payload to [callback]; blank and [DONE] skipped. */
class StreamLineHandler(
    private val callback: (String) -> Unit,
    @Suppress("unused") private val body: RecognitionImageBody?,
    @Suppress("unused") private val kind: Int,
) : (String) -> Unit {
    override fun invoke(line: String) {
        // "data: hi" becomes "hi", and "data: [DONE]" is skipped after trimming; lines without the
        // prefix are only trimmed.
        val data = if (line.startsWith("data:")) line.removePrefix("data:").trim() else line.trim()
        if (data.isEmpty() || data == "[DONE]") return
        callback(data)
    }
}

/** Hands an empty answer to [callback]. */
class EmptyBodyCallback(private val callback: (String) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = callback("")
}

/** Sends an image prompt to the backend's image recognition and hands the answer on. */
class ServiceApi private constructor() {
    suspend fun api(prompt: RecognitionImageBody, uploadImage: String, callback: (String) -> Unit) {
        // The URL passes through BackendUrl.rewrite, so setting eyeear.backend.url sends the
        // request to that host with the same path.
        val response = network.ApiService.create().recognizeImage(
            "AK_SN",
            BackendUrl.rewrite("https://api.example/dmp/car/doubaovl"),
            prompt.copy(image = uploadImage, stream = false),
        )
        // A null response or body gives an empty answer; otherwise the body is turned back into
        // JSON text.
        val answer = response?.body()?.let { JsonUtils.toJson(it) } ?: ""
        // The callback always runs on the main dispatcher.
        withContext(Dispatchers.Main) { callback(answer) }
    }

    companion object {
        /**
         * Kotlin's lazy defaults to synchronized mode, so one instance is built on first use.
         */
        val instance: ServiceApi by lazy { ServiceApi() }
    }
}
