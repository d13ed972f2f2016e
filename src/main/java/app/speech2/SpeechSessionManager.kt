/*
 * Runs one voice session over an OkHttp WebSocket. createSession resets all state, builds the VAD
 * once, and opens a socket whose SpeechSocketListener receives this manager and a connection
 * generation. Microphone PCM is read by readMicrophone, or staged in pendingAudio for
 * sendCachedChunks. Each frame gets a two-byte big-endian sequence number and goes to
 * sendOrEnqueue, which feeds the unbounded channel drained by the single SocketSender started in
 * init, or parks frames in sendQueue until socketReady. Silence, idle and end-speech timers run on
 * scope and are guarded by generation counters and the idle flag. vad is lateinit and is assigned
 * only in createSession, so that call must come first.
 */
package app.speech2

import com.daltenix.eyeEar.utils.SdkLog as HttpClientFactory
import android.content.Context
import android.util.Log
import app.store.KeyStore
import app.logging2.FileLogger
import app.logging2.LogFileFilter
import com.daltenix.eyeEar.utils.FileUtil
import com.daltenix.eyeEar.utils.FileUtil as PathHelper
import com.daltenix.eyeEar.utils.fromJson
import com.daltenix.eyeEar.utils.toJson
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.steam.MicroRecordStream
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Proxy
import java.util.Arrays
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.LazyThreadSafetyMode
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

/**
 * Each instance starts its own SocketSender and log cleanup in init. The companion's shared
 * property gives one lazily built instance.
 */
class SpeechSessionManager {
    /**
     * The SupervisorJob lets one failing timer or log-write job end without cancelling the other
     * jobs on this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * In debug mode this holds microphone bytes until a full bufferSize frame exists for the VAD.
     * The leftover bytes stay for the next read.
     */
    internal val speechBuffer = ByteArrayOutputStream()
    internal val recordedChunks = mutableListOf<String>()
    /**
     * Set once. Later sessions reuse the same detector and only reset it.
     */
    internal var vadInitialized = false
    /**
     * This is readMicrophone's loop condition. Clearing it in stopMicrophone, endSpeech or
     * closeSpeech stops the loop after the read in progress.
     */
    internal var speechStarted = false
    internal var silenceJob: Job? = null
    /**
     * When true, both silence paths in processAudioFrame call stopMicrophone before ending the
     * speech.
     */
    var microphoneRunning = false


    @Volatile internal var heartbeatActive = false
    internal var heartbeatJob: Job? = null

    internal var webSocket: WebSocket? = null
    internal var httpClient: OkHttpClient? = null


    /**
     * Holds frames for SocketSender once the socket is ready. closeSpeech and createSession drain
     * it with tryReceive.
     */
    internal val responseQueue = lazy { Channel<Pair<FrameType, ByteArray>>(Channel.UNLIMITED) }
    /**
     * A plain list with no locking. It holds frames passed in while socketReady is false, and
     * createSession clears it.
     */
    val sendQueue = lazy { mutableListOf<Pair<FrameType, ByteArray>>() }
    /**
     * This scope is separate from scope. Only the SocketSender launched in init runs here.
     */
    internal val sendScope = lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }


    /**
     * Idle timer, re-armed for every chunk in sendCachedChunks. Each speech-ending path cancels
     * it.
     */
    var sendJob: Job? = null
    /**
     * The one-second wait that endSpeech starts for a first response.
     */
    var endSpeechJob: Job? = null
    internal var sessionId: String? = null
    internal var callback: IAbaseSmart? = null
    internal var smartOption: SmartOptionModel? = null
    internal var idle = true
    internal var sessionCreated = false
    /**
     * Null until a response id is set. endSpeech's wait reads it, and closeSpeech puts it in the
     * cancel message.
     */
    @Volatile internal var responseId: String? = null
    /**
     * Null means no audio stream is open. startAudioStream sets it to 0, each sent frame bumps it,
     * and endSpeech and closeSpeech clear it.
     */
    internal var chunkSequence: UShort? = null
    /**
     * Decides between channel and list in sendOrEnqueue. createSession clears it before opening a
     * new socket.
     */
    @Volatile internal var socketReady = false
    /**
     * Bumped on every createSession and handed to the new listener as connectionId, so each socket
     * gets a distinct number.
     */
    @Volatile internal var connectionGeneration = 0
    var pendingTag: String? = null
    /** The session id the server gave in session.created. */
    @Volatile var serverSessionId: String? = null
    var pendingEventId: String? = null
    internal var pendingResponseTag: String? = null


    var debugEnabled: Boolean = true
    /** Audio handed in by sendSpeechAudioData goes through the VAD first. */
    @Volatile var needDeviceVad = false

    /**
     * In seconds: sendCachedChunks waits idleTimeout * 1000 = 6000 ms after the last chunk before
     * ending the speech.
     */
    val idleTimeout = 6L
    val bufferSize = 1024
    val chunkSize = 1024

    var microRecordStream: MicroRecordStream? = null
    lateinit var vad: VadDetector
    internal var speechDetected = false
    internal var sessionIndex = 1L
    var sessionStartTime = System.currentTimeMillis()
    /**
     * startSpeech rebuilds this path, so each speech gets a new timestamped file name.
     */
    internal var logFilePath = PathHelper.join(PathHelper.rootDir(), "logs/sendWs" + Date() + ".pcm")
    internal var inputMode: MGAudioInputMode =
        MGAudioInputMode.MGAudioInputModeManual

    /**
     * The VAD settings are read only when the detector is built. After that, a change to
     * vadTimeout has no effect on the existing detector.
     */
    internal val vadSensitivity = 50
    internal var vadTimeout = 500
    /**
     * Staging buffer for sendCachedChunks. After that call it holds fewer than chunkSize bytes, or
     * whatever was left when sessionCreated went false.
     */
    val pendingAudio = ByteArrayOutputStream()
    internal var silenceTimeoutSeconds = 10
    /**
     * Bumped by cancelSilenceJob and by every new silence timer. A timer that wakes to a different
     * value returns without acting, even if its cancel came after the delay had already resumed.
     */
    @Volatile internal var silenceGeneration = 0


    init {
        println("初始化右腿双麦克风波束成形器，麦克风距离: 0.02m")
        // 在参数锁内将波束成形参数限制到有效范围
        val settingsLock = ReentrantLock()
        settingsLock.withLock { 0.15f.coerceIn(0.1f, 1.0f) }
        settingsLock.withLock { 0.95f.coerceIn(0.0f, 1.0f) }
        // 清理三天前的日志文件
        val files = FileLogger.getLogDirectory().listFiles(LogFileFilter())
        if (files != null) {
            // The cutoff is 259,200,000 ms (3 × 24 × 3600 × 1000) before now. A file that cannot
            // be checked or deleted does not stop the loop.
            val cutoff = System.currentTimeMillis() - 259200000L
            for (file in files) {
                try {
                    if (file.lastModified() < cutoff) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // SocketSender is launched once here on the send scope, and it lives as long as this
        // manager.
        val sendScope = sendScope.value
        sendScope.launch { SocketSender(this@SpeechSessionManager).run() }
    }


    /**
     * Sets idle, so the silence and end-speech timers that check it do nothing. Clears the speech
     * flags and both audio buffers, but leaves the socket, queues and responseId as they are.
     */
    fun resetForNewResponse() {
        HttpClientFactory.log(Log.DEBUG, "resetForNewResponse")
        speechStarted = false
        idle = true
        chunkSequence = null
        speechDetected = false

        pendingAudio.reset()
        speechBuffer.reset() // 防止旧语音残留

        // ✅ 强制重置 VAD 状态
        try {
            vad.reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendOrEnqueue(target: FrameType, payload: ByteArray) {
        // The channel is unbounded, so trySend never blocks the caller and the one SocketSender
        // sends the frames in the order they were given. Before the socket is ready,
        // items are kept in sendQueue instead.
        if (socketReady) {
            responseQueue.value.trySend(Pair<FrameType, ByteArray>(target, payload))
        } else {
            // 连接未就绪时，缓存消息
            sendQueue.value.add(Pair(target, payload))
        }
    }

    /**
     * Only clears state if the server has confirmed the session. Otherwise it logs and returns
     * without cancelling the timers or draining the queue.
     */
    fun closeSpeech(session: Session) {
        // ✅ 防护：会话未创建时忽略 cancel
        if (!sessionCreated) {
            HttpClientFactory.log(Log.DEBUG, "closeSpeech会话未创建，请等待会话创建（session.created）成功")
            return
        }

        // Builds a response.cancel from the given session. response_id comes from responseId when
        // set, else from the session. Round-tripping through a HashMap lets the key be dropped.
        // With responseId "r1", the JSON carries "response_id":"r1". With responseId null, the key
        // is removed even if the session had one.
        val sendString = session.copy(
            type = "response.cancel",
            response_id = responseId ?: session.response_id
        ).toJson()
        val finalMap = sendString.fromJson<HashMap<String, Any>>()
        if (responseId == null) {
            finalMap.remove("response_id")
        }
        val finalString = finalMap.toJson()
        HttpClientFactory.log(Log.DEBUG, "send cancel command: $finalString")
        try {
            // Sent straight on the socket rather than through the queue, so the drain below cannot
            // drop it.
            webSocket?.send(finalString)
        } catch (e: Exception) {
            HttpClientFactory.log(Log.DEBUG, "send cancel command Exception:$e")
        }

        // All three timers are cancelled so none of them can end or fail the speech being
        // cancelled.
        sendJob?.cancel()
        cancelSilenceJob()
        endSpeechJob?.cancel()

        speechBuffer.reset()
        try {
            vad.reset()
        } catch (e: Exception) {
            HttpClientFactory.log(Log.DEBUG, "closeSpeech vadException: ${e.printStackTrace()}")
        }

        // 清空待发送队列
        while (true) {
            // tryReceive fails as soon as the channel is empty, so this drops the frames not yet
            // sent and then stops.
            responseQueue.value.tryReceive().getOrNull() ?: break
        }

        // 复位语音与响应状态
        speechDetected = false
        chunkSequence = null
        responseId = null
        speechStarted = false
    }

    fun createSession(
        sessionId: String?,
        smartOption: SmartOptionModel?,
        headers: Map<String, Any?>?,
        block: IAbaseSmart
    ) {
        HttpClientFactory.log(Log.DEBUG, "create Session")
        // The old connection and every timer are torn down before the new socket. The send channel
        // and sendQueue are emptied, so frames for the previous session never reach the new one.
        stopHeartbeat()
        sendJob?.cancel()
        cancelSilenceJob()
        endSpeechJob?.cancel()
        webSocket?.cancel()
        webSocket = null
        socketReady = false
        sessionCreated = false
        speechDetected = false
        chunkSequence = null
        responseId = null
        speechStarted = false
        idle = true
        speechBuffer.reset()
        pendingAudio.reset()


        while (true) {
            responseQueue.value.tryReceive().getOrNull() ?: break
        }
        sendQueue.value.clear()


        // The detector is built from the application context when KeyStore has a context.
        if (!vadInitialized) {
            val context = KeyStore.context
            val appContext = context?.applicationContext ?: context

            vad = VadDetector(
                context = appContext,
                sensitivity = vadSensitivity,
                timeout = vadTimeout
            )
            vadInitialized = true
        }

        speechBuffer.reset()
        try {
            vad.reset()
        } catch (e: Exception) {
            HttpClientFactory.log(Log.DEBUG, "createSession vadException:${e.printStackTrace()}")
        }

        this.callback = block
        this.sessionId = sessionId
        this.smartOption = smartOption

        // A null or empty wsUrl reports onFailure(-999) and returns with no socket, leaving
        // sessionCreated false.
        val speechkey: KeyResult = KeyStore.instance.keyResult
        sessionCreated = false
        // Bumped before the socket is created, so the listener built below receives the newest
        // value.
        connectionGeneration++

        try {
            // The client is reused across sessions. A read timeout of 0 means OkHttp never times
            // out idle reads on the long-lived socket.
            if (httpClient == null) {
                httpClient = OkHttpClient.Builder()
                    .proxy(Proxy.NO_PROXY)
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(0L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()
            }

            val wsUrl = speechkey.wsUrl ?: ""
            if (wsUrl.isEmpty()) {
                val cb = this.callback
                if (cb != null) {
                    try {
                        cb.onFailure(-999, "请先完成初始化")
                    } catch (e: Exception) {
                        HttpClientFactory.log(
                            2,
                            "safeCallback [onFailure-initEmpty] exception: ${e.message}",
                            "IAbaseSmart Callback Exception"
                        )
                    }
                }
                return
            }

            val longitude = this.smartOption?.ext?.longitude
            val latitude = this.smartOption?.ext?.latitude
            // 日志中只显示地址的首尾部分
            var maskedUrl = ""
            if (wsUrl.isNotEmpty()) {
                val length = wsUrl.length
                // The masked string keeps its length: 20 + (length − 35) + 15. A 50-character URL
                // shows its first 20 characters, 15 stars and its last 15. A URL of 35 characters
                // or fewer is logged whole.
                maskedUrl = if (length <= 35) {
                    wsUrl
                } else {
                    wsUrl.substring(0, 20) + "*".repeat(length - 35) + wsUrl.substring(length - 15, length)
                }
            }
            HttpClientFactory.log(Log.DEBUG, "发起位置:" + maskedUrl)

            val request = Request.Builder().url(wsUrl).build()

            val client = httpClient
            if (client != null) {
                socketReady = false
                chunkSequence = null

                // The headers map is serialized to JSON and passed as assistantId, together with
                // the generation captured here.
                val payloadJson = headers.toJson()
                val generation = connectionGeneration

                webSocket = client.newWebSocket(
                    request, SpeechSocketListener(
                        assistantId = payloadJson,           // 序列化好的 JSON
                        connectionId = generation,
                        session = this@SpeechSessionManager
                    )
                )
            }
        } catch (e: Exception) {
            val cb = this.callback
            if (cb != null) {
                try {
                    cb.onFailure(-999, "网络异常，请检查网络情况: ${e.message}")
                } catch (e2: Exception) {
                    HttpClientFactory.log(
                        2,
                        "safeCallback [onFailure-networkError] exception: ${e2.message}",
                        "IAbaseSmart Callback Exception"
                    )
                }
            }
        }
    }


    /**
     * Returns the VAD verdict for one frame. An exception, including vad not yet being
     * initialized, is caught and yields false.
     */
    fun processAudioFrame(pcm: ByteArray, index: UShort?): Boolean {
        var hasHumanVoice = false

        try {
            hasHumanVoice = vad.detect(pcm)

            if (!hasHumanVoice) {
                HttpClientFactory.log(1, "no speech")

                // 检测有无语音，静音超时
                if (!speechDetected && silenceJob?.isActive != true) {
                    // The first silent frame before any speech starts the timer; later silent frames
                    // leave it running. It fires silenceTimeoutSeconds * 1000 = 10,000 ms after it starts.
                    silenceJob?.cancel()
                    // Only one silence timer runs at a time. It fires 10 × 1000 = 10,000 ms after
                    // the first silent frame that comes before any speech.
                    silenceGeneration++
                    val generation = silenceGeneration
                    silenceJob = scope.launch {
                        delay(silenceTimeoutSeconds * 1000L)
                        // The timer re-checks cancellation, generation and idle after the delay,
                        // because a cancel or a new speech may come in meanwhile.
                        if (!isActive || generation != silenceGeneration || idle) return@launch
                        HttpClientFactory.log(Log.DEBUG, "silence timeout triggered")
                        if (this@SpeechSessionManager.microphoneRunning) {
                            this@SpeechSessionManager.stopMicrophone()
                        }
                        this@SpeechSessionManager.endSpeech()
                        speechDetected = false
                        speechBuffer.reset()
                        pendingAudio.reset()
                        try {
                            vad.reset()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // This ends the speech on a silent frame after speech was heard, once the sequence
                // reaches 0x30 = 48. index is chunkSequence after its increment, so at least 48
                // frames have been sent. A null index counts as 0 and never ends the speech here.
                if (speechDetected && (index ?: 0.toUShort()) >= 0x30u) {
                    HttpClientFactory.log(1, "silence")

                    if (this@SpeechSessionManager.microphoneRunning) {
                        this@SpeechSessionManager.stopMicrophone()
                    }
                    // 连续模式
                    if (inputMode == MGAudioInputMode.MGAudioInputModeContinuous) {
                        val cb = callback
                        if (cb != null) {
                            try {
                                // The timestamp is milliseconds × 1000, i.e. microseconds.
                                cb.onVADStateChanged(
                                    MGVADState.MGVADStateSpeechEnd,
                                    System.currentTimeMillis() * 1000
                                )
                            } catch (e: Exception) {
                                HttpClientFactory.log(
                                    2,
                                    "safeCallback [onVADStateChanged-SpeechEnd-silence] exception: ${e.message}",
                                    "IAbaseSmart Callback Exception"
                                )
                            }
                        }
                    }
                    this@SpeechSessionManager.endSpeech();
                    cancelSilenceJob();
                    sendJob?.cancel();
                    speechDetected = false
                    speechBuffer.reset()
                    try {
                        vad.reset()
                    } catch (e: Exception) {
                        HttpClientFactory.log(Log.DEBUG, "hasHumanVoice && index >= 0x30 vadException: ${e.printStackTrace()}")
                    }
                }
            } else {
                // A voiced frame stops any pending silence timer. Setting speechDetected keeps new
                // silence timers from starting.
                cancelSilenceJob()
                speechDetected = true
                HttpClientFactory.log(Log.DEBUG, "speech")
            }
        } catch (e: Exception) {
            HttpClientFactory.log(Log.DEBUG, "${e.printStackTrace()}")
        }
        return hasHumanVoice
    }


    /**
     * The generation is bumped before the cancel, so a timer already past its delay also returns.
     */
    fun cancelSilenceJob() {
        silenceGeneration++
        silenceJob?.cancel()
        silenceJob = null
    }

    /**
     * Does nothing while idle or before session.created. The end marker goes through the queue, so
     * it follows the audio frames already queued.
     */
    fun endSpeech() {
        if (idle || !sessionCreated) return
        HttpClientFactory.log(Log.DEBUG, "发送结束数据")

        sendOrEnqueue(FrameType.BINARY, "<AUDIO_END>".toByteArray())
        chunkSequence = null
        endSpeechJob?.cancel()
        speechBuffer.reset()
        pendingAudio.reset()
        speechStarted = false
        try {
            vad.reset()
        } catch (e: Exception) {
            HttpClientFactory.log(Log.DEBUG, "endSpeech vadException: ${e.printStackTrace()}")
        }
        cancelSilenceJob()
        if (!idle) {
            // Watchdog: if 1000 ms later no responseId has arrived and the session is still not
            // idle, onFailure(-999) is reported. endSpeech itself does not set idle.
            endSpeechJob = scope.launch {
                delay(1000) // 1000ms超时时间

                if (responseId == null && !idle) {
                    callback?.onFailure(-999, "1秒内未返回任何数据，请重试.")
                    HttpClientFactory.log(Log.ERROR, "1秒内未返回任何数据，请重试.")
                }
            }
        }
    }

    @Throws(IOException::class)
    fun sendCachedChunks() {

        // Sends 1024 bytes per pass. With 2500 bytes staged, it sends two frames and keeps 452
        // bytes. The loop stops as soon as sessionCreated is false.
        while (pendingAudio.size() >= chunkSize && sessionCreated) {
            val chunk = Arrays.copyOf(pendingAudio.toByteArray(), chunkSize)

            val remain = (Arrays.copyOf(
                pendingAudio.toByteArray(),
                pendingAudio.size()
            )).copyOfRange(chunkSize, pendingAudio.size())
            pendingAudio.reset() // 清空原缓存
            pendingAudio.write(remain)  // 写回剩余部分

            // 序号达到上限后从 0 重新开始
            val current = chunkSequence
            // When the sequence reaches 65535, it is set to 0 before use. The numbers stamped here
            // therefore run 0..65534 and then start again.
            if (current != null && current >= UShort.MAX_VALUE) {
                chunkSequence = 0.toUShort()
            }

            val sequence: UShort = chunkSequence ?: 0u
            val youVoice = byteArrayOf(
                (sequence.toInt() shr 8).toByte(),
                sequence.toByte()
            )
            val singleVoice = Arrays.copyOf(youVoice, 2 + chunk.size)
            System.arraycopy(chunk, 0, singleVoice, 2, chunk.size)
            // A null sequence is stamped as 0 and then stored as 1.
            chunkSequence = ((chunkSequence ?: 0.toUShort()) + 1u).toUShort()

            sendOrEnqueue(FrameType.BINARY, singleVoice)
            sendJob?.cancel()
            if (!idle) {
                // Every chunk restarts the 6 s timer, so endSpeech runs 6 s after the last chunk
                // while not idle.
                sendJob = scope.launch {
                    delay(idleTimeout * 1000)
                    endSpeech()
                    HttpClientFactory.log(Log.DEBUG, "多次在${idleTimeout}秒内未发送数据,发送结束")
                }
            }
        }
    }

    fun startSpeech() {
        HttpClientFactory.log(Log.DEBUG, "VAD detected speech → startSpeech")

        // Cancels the previous response and drains the queue before the start marker goes out.
        // This is skipped if the session has not been created.
        closeSpeech(Session())
        endSpeechJob?.cancel()

        speechStarted = true
        idle = false
        chunkSequence = null
        logFilePath = PathHelper.join(PathHelper.rootDir(), "logs/sendWs${Date()}.pcm")
        startAudioStream()
    }

    /**
     * Closing the stream and clearing speechStarted ends readMicrophone's loop after its current
     * read.
     */
    fun stopMicrophone() {
        HttpClientFactory.log(Log.DEBUG, "stopByMicrophone 停止麦克风")
        microRecordStream?.close()
        speechStarted = false
        cancelSilenceJob()
        try {
            vad.reset()
        } catch (e: Exception) {
            HttpClientFactory.log(Log.DEBUG, "stopByMicrophone vadException:${e.printStackTrace()}")
        }
    }

    /**
     * Reads microphone PCM in 1024-byte chunks and sends each one as a numbered frame (and, in
     * debug mode, through the VAD), until the stream ends or speech stops; then ends the speech.
     */
    suspend fun readMicrophone() {
        // With no stream open, one is started here. The start marker is sent and the sequence is
        // set to 0.
        if (chunkSequence == null) {
            speechBuffer.reset()
            startAudioStream()
            pendingEventId = FileUtil.rootDir() + "/app_logs/output_" + System.currentTimeMillis() + ".pcm"
        }
        val buffer = ByteArray(1024)
        var readSize: Int
        do {
            if (idle) {
                sendJob?.cancel()
                break
            }
            // A failed read, including a null stream, becomes −2. Like end-of-stream (−1), it
            // fails the readSize >= 0 test and ends the loop. A read of 0 just loops again.
            readSize = try {
                microRecordStream!!.read(buffer)
            } catch (e: Exception) {
                -2
            }
            HttpClientFactory.log(3, "readSize= $readSize", null)
            // A null sequence means the speech was ended meanwhile, e.g. by the silence timer; a
            // read still in flight then sends nothing.
            if (readSize > 0 && chunkSequence != null) {
                val sequence = (chunkSequence ?: 0u).toInt()
                // Two-byte big-endian sequence number followed by the PCM chunk
                val frame = Arrays.copyOf(byteArrayOf((sequence shr 8).toByte(), sequence.toByte()), 2 + readSize)
                System.arraycopy(buffer, 0, frame, 2, readSize)
                chunkSequence = ((chunkSequence ?: 0u) + 1u).toUShort()
                sendOrEnqueue(FrameType.BINARY, frame)
                if (KeyStore.instance.saveInputPcm) {
                    // The bytes are copied because buffer is reused by the next read before the
                    // write coroutine runs.
                    scope.launch(Dispatchers.IO, block = LogWriteCoroutine(this, buffer.copyOf(readSize), null) as suspend CoroutineScope.() -> Unit)
                }
                if (debugEnabled) {
                    speechBuffer.write(buffer, 0, readSize)
                    // With 300 bytes left over and a 1024-byte read, one 1024-byte VAD frame is
                    // cut and 300 bytes stay.
                    while (speechBuffer.size() >= bufferSize) {
                        val vadFrame = speechBuffer.toByteArray().copyOf(bufferSize)
                        val remaining = speechBuffer.toByteArray().copyOfRange(bufferSize, speechBuffer.size())
                        speechBuffer.reset()
                        speechBuffer.write(remaining)
                        processAudioFrame(vadFrame, chunkSequence)
                    }
                }
            }
        } while (readSize >= 0 && speechStarted)
        // A null sequence means the speech was already ended elsewhere, so endSpeech is not sent
        // twice.
        if (chunkSequence != null) {
            endSpeechJob?.cancel()
            endSpeech()
        }
    }

    /**
     * createSession calls this first, so a session never inherits the heartbeat of an earlier one.
     */
    fun stopHeartbeat() {
        heartbeatActive = false
        heartbeatJob?.cancel()
        heartbeatJob = null
        HttpClientFactory.log(Log.DEBUG, "心跳已停止")
    }

    /**
     * Clears responseId, so endSpeech's watchdog waits for a fresh response.
     */
    fun startAudioStream() {
        idle = false
        responseId = null

        // The start marker is sent straight on the socket, not through the queue. When webSocket
        // is null, nothing is sent.
        webSocket?.send("<AUDIO_START>".toByteArray().toByteString())
        HttpClientFactory.log(Log.DEBUG, "发送开始数据<AUDIO_START>")
        if (inputMode == MGAudioInputMode.MGAudioInputModeContinuous) {
            val cb = callback
            if (cb != null) {
                try {
                    cb.onVADStateChanged(
                        MGVADState.MGVADStateSpeechStart,
                        System.currentTimeMillis() * 1000
                    )
                } catch (e: Exception) {
                    HttpClientFactory.log(
                        2,
                        "safeCallback [onVADStateChanged-SpeechStart] exception: ${e.message}",
                        "IAbaseSmart Callback Exception"
                    )
                }
            }
        }
        // Set last. readMicrophone only sends frames while this is non-null.
        chunkSequence = 0.toUShort()
    }

    companion object {

        /**
         * 将字节数组追加写入到指定文件；自动创建父目录。
         * @param filePath 目标路径，如 <filesDir>/logs/sendWsxxx.pcm
         * @param data 需要追加的数据
         */
        fun appendToFile(filePath: String, data: ByteArray) {
            // Empty data returns before the file is touched. Data is appended, and any I/O
            // exception is printed rather than thrown.
            if (data.isEmpty()) return
            val outFile = File(filePath)
            try {
                // 确保目录存在
                if (!outFile.parentFile.exists()) {
                    outFile.parentFile?.mkdirs()
                }
                // 使用追加模式打开文件
                FileOutputStream(outFile, true).use { fos ->
                    fos.write(data)
                    fos.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The instance is built on first access with Kotlin's default synchronized lazy. Its init
         * then starts the SocketSender and the log cleanup.
         */
        val shared: SpeechSessionManager by lazy { SpeechSessionManager() }
    }
}
