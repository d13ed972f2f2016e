/*
 * Wraps the speech SDK and a backend API to provide image recognition, text translation,
 * text-to-speech and continuous streaming translation from pushed audio. The speech paths first
 * check that the key store holds a non-empty overseas config; without it they report failure
 * through their callbacks. startStreamInterpretation creates a report, then builds a fresh push
 * stream, audio config and TranslationRecognizer, attaches listener objects to its events and
 * starts continuous recognition. stopStreamInterpretation finishes the report, stops that
 * recognizer and closes it later, and cancels the session. Construction launches an AsrStartSender
 * on a private IO scope, so every instance starts a background coroutine.
 */
package app.speech2

import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.Language
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranslateBody
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import com.daltenix.eyeEar.utils.SdkLog as HttpClientFactory
import app.store.KeyStore as AppGlobals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiService
import okhttp3.ResponseBody
import app.logging2.ReportFinisher
import app.logging2.ReportCache as ReportScope
import app.logging2.ReportBuilder
import com.microsoft.cognitiveservices.speech.util.EventHandler
import com.daltenix.eyeEar.utils.JsonUtils
import com.daltenix.eyeEar.utils.FileUtil
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.UUID

/**
 * 同时翻译API调用类
 * 负责处理语音识别、翻译、语音合成等功能
 */
class SimultaneousInterpreter {

    /**
     * Created by textToSpeech on first use and then reused. Its voice and output format are set
     * again on each call.
     */
    var speechConfig: SpeechConfig? = null

    /**
     * This class only stops it, in stopRecognition.
     */
    var speechRecognizer: SpeechRecognizer? = null

    var recognizerAudioStream: PushAudioInputStream? = null

    /**
     * Rebuilt from the overseas ak and sn on every startStreamInterpretation.
     */
    var translationConfig: SpeechTranslationConfig? = null

    /**
     * Closed and replaced with a new push stream on each start. Audio pushed here feeds the
     * recognizer built over it.
     */
    var translationAudioStream: PushAudioInputStream? = null

    /**
     * Assigned only after all listeners are attached, just before continuous recognition starts.
     */
    var translationRecognizer: TranslationRecognizer? = null

    /**
     * Kept so that the next start can close the config built over the previous push stream.
     */
    private var translationAudioConfig: AudioConfig? = null

    /**
     * A random UUID with its dashes removed, giving 32 hex characters. A new one is made for each
     * streaming session and used to create its report.
     */
    var sessionId: String? = null

    var streamLanguage: String? = null

    /**
     * The report id returned by ReportBuilder.createReport. Both stop methods hand it to
     * ReportFinisher, or an empty string if no session was started.
     */
    var traceId: String? = null

    var sessionTag: String? = null

    /**
     * Reset to zero on each start. The stop methods turn it into milliseconds, treating it as 16
     * kHz 16-bit mono PCM.
     */
    var audioBytesSent: Long = 0

    var eventCount: Int = 0

    /**
     * Built on sessionScope at each start. stopStreamInterpretation cancels its channel and job.
     */
    var interpretationSession: InterpretationSession? = null

    var fallbackRecognizer: TranslationRecognizer? = null

    /** The player of the microphone interpretation path, and its settings. */
    var audioPlayer: AudioPlayer? = null

    val playerConfig = AudioPlayer.Config()

    /**
     * This lazy is not thread-safe. It is first read in init, so the scope is created during
     * construction.
     */
    private val scope by lazy(LazyThreadSafetyMode.NONE) {
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    /**
     * The channel is unlimited, so a send never suspends and items queue until they are read.
     */
    val audioChannel by lazy(LazyThreadSafetyMode.NONE) {
        Channel<ByteArray>(Channel.UNLIMITED)
    }

    var cacheModel = AsrSilkyModel("zh-CN")

    /** Start and audio items for the ASR sender: (audio or null for the start, last item). */
    val cacheLazy = lazy { Channel<Pair<ByteArray?, Boolean>>(Channel.UNLIMITED) }

    private val apiService by lazy(LazyThreadSafetyMode.NONE) {
        ApiService.create()
    }

    /**
     * Replaced by startStreamInterpretation when it is no longer active, so a cancelled scope
     * becomes usable again after the next start.
     */
    var workScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Never replaced. Each InterpretationSession is built on it, and stopping launches the delayed
     * recognizer close here.
     */
    val sessionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Nothing in this class cancels scope, so the sender lives as long as the scope does.
        scope.launch(Dispatchers.IO) { AsrStartSender(this@SimultaneousInterpreter).run() }
    }

    private  val authModel = AsrSilkyModel()

    /**
     * Sends the image body to the backend and delivers text to callback on Main. Any exception,
     * including one thrown by the callback, ends in a single empty-string callback.
     */
    suspend fun requestImageRecognition(
        body: RecognitionImageBody,
        callback: (String) -> Unit
    ) {

        try {

            // In streaming mode the response is read line by line, and each line goes to
            // StreamLineHandler together with the callback and the body.
            if (body.stream) {
                val responseBody: ResponseBody? = apiService
                    .recognizeImageStream("AK_SN", BackendUrl.rewrite("https://api.example/dmp/car/doubaovl"), body)

                // use closes the stream even if a handler throws. handled is null only when the
                // response or its body is null.
                val handled = responseBody?.byteStream()?.use { stream ->
                    BufferedReader(InputStreamReader(stream))
                        .forEachLine(StreamLineHandler(callback, body, 1))
                }

                if (handled == null) {
                    HttpClientFactory.log(3, "GPT body is NULL", null)
                    withContext(Dispatchers.Main) { EmptyBodyCallback(callback).invoke(this) }
                }
            } else {
                val response = apiService
                    .recognizeImage("AK_SN", BackendUrl.rewrite("https://api.example/dmp/car/doubaovl"), body)

                // A missing response or body becomes an empty string, so the callback still fires
                // once. For example, `data: {"a":1}` arrives as `{"a":1}`.
                val json = response?.body()?.let { JsonUtils.toJson(it) } ?: ""
                // Only the leading "data:" marker is removed.
                val convertedResult = if (json.startsWith("data:")) {
                    json.removePrefix("data:").trim()
                } else {
                    json.trim()
                }

                withContext(Dispatchers.Main) {
                    callback(convertedResult)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()

            withContext(Dispatchers.Main) { callback("") }
        }

    }

    /**
     * Hands the prompt, image and callback to ServiceApi. Any exception from that call becomes an
     * empty result on Main.
     */
    suspend fun sendImagePrompt(
        prompt: RecognitionImageBody,
        uploadImage: String,
        callback: (String) -> Unit
    ) {
        try {

            ServiceApi.instance.api(prompt, uploadImage, callback)

        } catch (e: Exception) {

            e.printStackTrace()

            withContext(Dispatchers.Main) { callback("") }
        }
    }

    /**
     * Sends the body with its fourth component cleared, and passes the JSON of the response body
     * to callback.
     */
    suspend fun translateText(requestBody: TranslateBody, callback: (String) -> Unit) {

        var delivering = false
        try {
            // copy keeps the first three components and sets the fourth to null, so the request
            // never carries that field's value.
            val response = apiService
                .translate(
                    "AK_SN",
                    requestBody.copy(
                        requestBody.component1(),
                        requestBody.component2(),
                        requestBody.component3(),
                        null
                    )
                )
            val result = JsonUtils.toJson(response?.body())
            // Set before delivery, so an exception thrown by the callback itself is rethrown
            // instead of being answered with a second, empty callback.
            delivering = true
            callback(result)

        } catch (e: Exception) {
            if (delivering) throw e
            // Any failure before delivery is reported as an empty string. This callback runs on the calling
            // dispatcher, not on Main.
            try {
                e.printStackTrace()
                callback("")
            } catch (callbackError: Exception) {
                // If printing or the first empty callback throws, the empty callback is tried once
                // more. A second throw escapes.
                callback("")
            }
        }
    }

    /**
     * Synthesises the text as raw 16 kHz 16-bit mono PCM and passes the chunks to dataCallback on
     * Main. It then calls endCallback with whether any bytes arrived.
     */
    suspend fun textToSpeech(
        language: String,
        text: String,
        dataCallback: (ByteArray) -> Unit,
        endCallback: (Boolean) -> Unit
    ) {

        // Without overseas config, endCallback(false) runs at once on the caller's dispatcher.
        if (hasNoOverseasConfig()) {
            endCallback(false)
            return
        } else {

            HttpClientFactory.log(
                3,
                "startText2Speech => language = $language, text => $text",
                null
            )


            if (speechConfig == null) {
                speechConfig = createSpeechConfig()
            }

            val languageStr = Companion.toLanguageCode(language)
            HttpClientFactory.log(3, "languageStr=$languageStr", null)

            speechConfig!!.apply {

                // The language's configured voice name is preferred. When that name is null or
                // empty, the language code itself is set as the voice name.
                val speechName: String? = Language.of(languageStr)?.voiceName
                setSpeechSynthesisVoiceName(
                    if (!speechName.isNullOrEmpty()) speechName else languageStr
                )

                setSpeechSynthesisOutputFormat(
                    SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm
                )
            }

            // A null AudioConfig keeps the audio inside the result instead of sending it to an
            // output, so AudioDataStream can read it.
            val speechSynthesizer = SpeechSynthesizer(speechConfig, null as AudioConfig?)


            if (text.isNotEmpty()) {


                val speechSynthesisResult = speechSynthesizer.SpeakText(text)
                val audioDataStream = AudioDataStream.fromResult(speechSynthesisResult)

                // Reads in chunks of 2400 bytes, which is 1200 16-bit samples or 75 ms at 16 kHz.
                val bytes = ByteArray(2 * 1200)

                var hasData = false


                while (true) {

                    // readData returns the number of bytes it filled, and zero marks the end of
                    // the audio.
                    val isDataPending = audioDataStream.readData(bytes)

                    // endCallback runs once. It gets true only if an earlier read produced bytes.
                    if (isDataPending == 0L) {

                        withContext(Dispatchers.Main) {
                            endCallback(hasData)
                        }
                        break

                    } else {
                        hasData = true
                        // A short last read is copied to its own length. For example, 1000 bytes
                        // become a 1000-byte array, so no stale tail is passed on.
                        withContext(Dispatchers.Main) {
                            // A full read passes the same array each time and the next read refills
                            // it, so the receiver must copy anything it keeps.
                            dataCallback(
                                if (isDataPending == bytes.size.toLong()) bytes
                                else bytes.copyOf(isDataPending.toInt())
                            )
                        }
                    }
                }

                // The stream and result are closed only on the non-empty path. The synthesizer is
                // closed on both paths.
                audioDataStream.close()
                speechSynthesisResult.close()
            } else {
                HttpClientFactory.log(3, "Text2Speech text is isEmpty", null)
                // Empty text gives endCallback(false) on the caller's dispatcher without calling
                // the SDK.
                endCallback(false)
            }
            speechSynthesizer.close()

        }

    }

    /**
     * 创建流翻译会话
     */
    fun startStreamInterpretation(
        config: SimultaneousInterpretationStreamtrans,
        initCallback: (Any?, Any?, Any?, Any?) -> Unit,
        errorCallback: (String?) -> Unit,
        sessionStartedCallback: () -> Unit,
        sessionStoppedCallback: () -> Unit,
        readyEventCallback: (Any?, Any?, Any?, Any?) -> Unit,
        textReceivedCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit
    ) {

        val hasNoOverseasConfig = hasNoOverseasConfig()
        HttpClientFactory.log(
            3,
            "startSimultaneousInterpretationByStream: status = $hasNoOverseasConfig",
            null
        )

        // Without config only errorCallback runs, and no report or recognizer is created.
        if (hasNoOverseasConfig) {
            errorCallback("配置信息为空")
        } else {

            val speechConfig = AppGlobals.getInstance().getKeyResult().overseasConfig

            // ak and sn are passed as the SDK's subscription key and region arguments.
            translationConfig = SpeechTranslationConfig.fromSubscription(
                speechConfig.ak,
                speechConfig.sn
            )

            // Source and target both go through toLanguageCode. Only one target language is added.
            val languageStr = Companion.toLanguageCode(config.from)
            translationConfig?.setSpeechRecognitionLanguage(languageStr)

            val targetLanguageStr = Companion.toLanguageCode(config.to)
            translationConfig?.addTargetLanguage(targetLanguageStr)

            val logFile =
                File(FileUtil.createFile(FileUtil.rootDir(), "app_logs/microsoft.log"))

            translationConfig?.setProperty(
                PropertyId.Speech_LogFilename,
                logFile.absolutePath
            )


            // 500 ms of silence ends a phrase, which controls how soon a final result is produced.
            translationConfig?.setProperty(
                PropertyId.Speech_SegmentationSilenceTimeoutMs, "500"
            )

            translationConfig?.setProperty(
                PropertyId.SpeechServiceResponse_PostProcessingOption, "TrueText"
            )

            try {

                if (!workScope.isActive) {
                    workScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                }

                interpretationSession = InterpretationSession(sessionScope)
                val state = AppGlobals.getInstance().getKeyResult()

                audioBytesSent = 0

                eventCount = 0
                sessionId =
                    UUID.randomUUID().toString().replace("-", "")

                // The report is created before any recognizer, using the feature name, the key
                // state and the config's ak.
                traceId = ReportBuilder.createReport(
                    sessionId!!, "Face_To_Face_Translation", state,
                    "", AppGlobals.getInstance().getKeyResult().overseasConfig.ak
                )

                // close refuses while a start or stop still runs; a stopping recognizer is closed by its stop.
                runCatching { translationRecognizer?.close() }
                translationRecognizer = null
                // The previous config and push stream are closed before the replacement, so audio
                // pushed after this reaches only the new stream.
                translationAudioConfig?.close()
                translationAudioStream?.close()
                translationAudioStream = AudioInputStream.createPushStream()

                val audioConfig =
                    AudioConfig.fromStreamInput(translationAudioStream)
                translationAudioConfig = audioConfig

                val recognizer =
                    TranslationRecognizer(translationConfig, audioConfig)

                // Partial results go through RecognizingListener and final ones through
                // TranslationResultHandler, and both receive this interpreter and the callbacks.
                recognizer.recognizing.addEventListener(
                    RecognizingListener(this, readyEventCallback, config, textReceivedCallback, 1)
                )


                // SpeechCancelLogger, built with 0 and with 1, is attached to both canceled and
                // synthesizing, cast to each event's handler type.
                recognizer.canceled.addEventListener(SpeechCancelLogger(0) as EventHandler<com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs>)


                recognizer.recognized.addEventListener(
                    TranslationResultHandler(
                        this, readyEventCallback, config, state,
                        textReceivedCallback, initCallback
                    ) as EventHandler<com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs>
                )


                recognizer.synthesizing.addEventListener(SpeechCancelLogger(1) as EventHandler<com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs>)

                recognizer.sessionStarted.addEventListener(
                    SessionStartedListener(sessionStartedCallback, 0)
                )

                recognizer.sessionStopped.addEventListener(
                    SessionStoppedListener(sessionStoppedCallback, this, 0)
                )


                translationRecognizer = recognizer
                // The returned Future is not awaited, so failures while starting do not reach the
                // catch block below.
                recognizer.startContinuousRecognitionAsync()

            } catch (e: Exception) {

                // Setup errors are reported with a prefixed message. An exception with no message
                // gives just the prefix.
                val message = e.message
                errorCallback("发送错误信息:" + (message ?: ""))
                e.printStackTrace()
            }

        }
    }

    /**
     * 停止流识别
     */
    fun stopStreamInterpretation() {

        HttpClientFactory.log(3, "stopSimultaneousInterpretationByStream", null)

        val requireReportId = traceId ?: ""
        // Bytes of 16 kHz 16-bit mono PCM converted to milliseconds
        val requireAudioBytes = (audioBytesSent/16000/2*1000).toInt()

        // The report is finished on ReportScope's scope, apart from this interpreter's own scopes.
        ReportScope.scope.launch {
            ReportFinisher(
                requireReportId,
                requireAudioBytes,
                null
            ).invoke(this)
        }


        // Stopping is asynchronous, and the session is torn down without waiting for it to
        // complete; the recognizer is closed once its stop has completed.
        translationRecognizer?.let { recognizer ->
            val stopping = recognizer.stopContinuousRecognitionAsync()
            // get() holds an IO thread until the stop completes. runCatching absorbs any failure
            // from the stop or the close.
            sessionScope.launch { runCatching { stopping.get(); recognizer.close() } }
        }
        // interpretationSession is not cleared, so a second stop repeats these calls on the same
        // session.
        interpretationSession?.let { it.channel.cancel() }
        interpretationSession?.let {
            it.job.cancel()
            it.channel.close()
        }

    }

    /**
     * Finishes the report like stopStreamInterpretation does, but only stops speechRecognizer, and
     * only when the overseas config is present.
     */
    fun stopRecognition() {

        val requireReportId = traceId ?: ""
        val requireAudioBytes = (audioBytesSent/16000/2*1000).toInt()

        ReportScope.scope.launch {
            ReportFinisher(
                requireReportId,
                requireAudioBytes,
                null
            ).invoke(this)
        }

       if (!hasNoOverseasConfig()) {
            try {
                speechRecognizer?.stopContinuousRecognitionAsync()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {



         /**
          * Builds a new SpeechConfig from the current overseas ak and sn on every call.
          */
         fun createSpeechConfig(): SpeechConfig {

             val speechConfig = AppGlobals.getInstance().getKeyResult().overseasConfig
             return SpeechConfig.fromSubscription(
                 speechConfig.ak,
                 speechConfig.sn
             )
        }


        /**
         * Maps a name to Language.fullCode. Unknown input, or an empty fullCode, returns str
         * unchanged.
         */
        internal fun toLanguageCode(str: String): String  {
            val languageEnum: Language? = Language.of(str)
            val languageStr = languageEnum?.fullCode ?: ""

            return if (languageStr.isEmpty()) str else languageStr
        }
        /**
         * Reads the key store on every call, so a config change takes effect at the next check.
         */
        fun hasNoOverseasConfig(): Boolean {
            return AppGlobals.getInstance().getKeyResult().overseasConfig.isEmpty()
        }
    }
}
