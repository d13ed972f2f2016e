/*
 * Coordinates an AI-glasses SDK from one Kotlin object: it starts the core library through
 * EApiCore, opens AI sessions and sends visual questions, and runs simultaneous-interpretation
 * tasks that stream microphone PCM to the core. All state lives in mutable object fields shared by
 * every method, so callers on any thread see the same session, task id, tracks and recorder.
 * Interpretation follows a fixed order: validate the config, route audio, build an AudioRecord,
 * obtain a task id, and only then start recording and the recording loop. Pause and resume stop
 * and restart that loop, and stopSimultaneousInterpretation sends a final empty packet before
 * stopping the task. release tears down both paths but keeps the coroutine scopes usable for a
 * later initialize.
 */
package app.talretec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import app.audio.external.SimultaneousCallback
import app.bridge.CallbackRouter
import app.media.ProxyAdapter
import app.speech.ResultHandler
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.types.FunctionType
import com.daltenix.eyeEar.types.MGAudioInputMode
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * AI 眼镜 SDK 的总协调者：SDK 初始化、AI 会话、同传任务、AudioTrack/AudioRecord
 * 以及蓝牙路由都在这里处理。所有状态都放在本对象中管理：
 *  - context / 当前 session / 同传任务状态
 *  - 本地 AudioTrack 句柄（AI 会话与同传各一个）
 *  - 各条管线的 CoroutineScope 和录音 Job
 */
object TalreTecSdk {
    /**
     * Always holds the application context, never the caller's own context, and is set again on
     * every initialize call.
     */
    @JvmField @Volatile var appContext: Context? = null
    /**
     * Acts as the gate for the public entry points; initialize returns early when it is already
     * true.
     */
    @JvmField @Volatile var initialized = false

    /**
     * Looked up in initialize; while it is null, Bluetooth routing, route clearing and focus
     * release all return without doing anything.
     */
    @JvmField var audioManager: AudioManager? = null

    // AI 会话用自己的 AudioTrack（16kHz / Media / Music）；
    // 同传按配置的采样率起 simultaneousTrack（Voice Communication / Speech），单独管理。
    @JvmField var playbackTrack: AudioTrack? = null
    @JvmField var simultaneousTrack: AudioTrack? = null
    /**
     * Rate the current simultaneousTrack was built with. routeAudioToBluetooth compares it with
     * the config rate, so switching sampleRate between tasks, e.g. from 16000 to 24000, forces a
     * new track.
     */
    @JvmField var simultaneousSampleRate = 0

    // 同传录音用的 AudioRecord。
    @JvmField var simultaneousRecord: AudioRecord? = null

    // 路由到蓝牙前记下原来的 AudioManager 模式，clearBluetoothRoute 时恢复。
    @JvmField var previousAudioMode = AudioManager.MODE_NORMAL

    // ── AI 会话状态 ─────────────────────────────────────────────────────────
    @JvmField var session: Session? = null
    @JvmField var aiCallback: SessionCallbacks? = null

    // ── 同传状态 ─────────────────────────────────────────────────────────────
    @JvmField var interpretationConfig: InterpretationConfig? = null
    @JvmField var interpretationListener: SimultaneousCallback? = null
    /**
     * An empty string means no task is open. stopSimultaneousInterpretation only calls the core
     * when it is non-empty, and resets it to empty afterwards.
     */
    @JvmField var taskId: String = ""
    @JvmField var outputPcmPath: String? = null
    @JvmField var recordingJob: Job? = null
    /**
     * Becomes true once a packet marked finished has reached the task. After that,
     * writeSimultaneousAudio refuses further writes and stop skips its own final packet. It is
     * reset for each new task.
     */
    @JvmField var finishSent = false
    @JvmField var interpretationRunning = false
    /**
     * Only meaningful while interpretationRunning is true. Pause and resume each return false when
     * the pair is in the wrong state, so repeated calls change nothing.
     */
    @JvmField var interpretationPaused = false

    // abandonAudioFocus 要释放的音频焦点请求。
    @JvmField var focusRequest: AudioFocusRequest? = null
    /**
     * Guards abandonAudioFocus. This flag and focusRequest are cleared together after a release.
     */
    @JvmField var focusRequested = false

    // 并行度为 1 的 CoroutineScope —— 同一条管线上的任务串行执行。
    // 每条管线一个 scope（AI / 事件分发 / 录音），SDK release 时一并收尾。
    @JvmField val aiScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    @JvmField val eventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    @JvmField val recordingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    // createSession、sendVisualQuestion 走这个 scope。
    @JvmField val requestScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @JvmField val holder = SdkHolder()

    /**
     * Initialise the SDK with [config]. If it is already initialised, only the
     * audio setup is refreshed and [callback] gets success right away.
     */
    @JvmStatic fun initialize(context: Context, config: SdkInitConfig, callback: SimultaneousCallback) {
        // Refreshed on every call, even a repeated one, together with the audio manager and the
        // tracks below, so a second initialize rebuilds torn-down audio objects.
        appContext = context.applicationContext

        audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        ensurePlaybackTrack()
        // Passing false only rebuilds the interpretation track when an InterpretationConfig is
        // stored. With none stored it returns at once, and no routing change is made either way.
        routeAudioToBluetooth(false)
        // Repeated calls report success with code 0 and skip the core setup, so a second call's
        // config is ignored apart from the audio refresh above.
        if (initialized) {
            Log.i(TAG, "initialize skipped: sdk already initialized")
            callback.onInitSuccess(0)
            return
        }

        Log.i(TAG, "initialize start: package=${context.packageName}, mac=${config.macAddress}, channel=${config.channel}, type=${FunctionType.AI_EYE.type}, enableSdkLog=${config.enableSdkLog}")

        EApiCore.get().setLogCatEnabled(config.enableSdkLog)

        // The core receives two handlers built from the caller's callback, a CallbackRouter and a
        // ResultHandler, each constructed with the number 3. A new CallbackRouter is constructed
        // for every event the core delivers.
        EApiCore.get().initCore(
            InitBody(config.macAddress, config.channel, FunctionType.AI_EYE.type),
            { CallbackRouter(3, callback).invoke(it) },
            { ResultHandler(context, config, callback, 3).invoke(it) },
        )
    }

    /**
     * Validation failures report code -1 and return before the stored session or callback is
     * touched, so a previous session stays in place.
     */
    @JvmStatic fun createSession(callback: SessionCallbacks, config: AiSessionConfig) {
        if (!initialized) {
            callback.notifyError(-1, "sdk is not initialized")
            return
        }
        val lang = config.language
        if (lang.toString().isBlank()) {
            callback.notifyError(-1, "createSession failed: language is blank")
            return
        }
        val voice = config.voice
        if (voice.toString().isBlank()) {
            callback.notifyError(-1, "createSession failed: voice is blank")
            return
        }
        // 丢掉旧的 session 引用，换上新的回调。
        session = null
        aiCallback = callback
        ensurePlaybackTrack()
        // Unless the caller is already on the main thread, the method returns before
        // createSessionCoroutine runs.
        requestScope.launch { createSessionCoroutine(config, callback) }
    }

    @JvmStatic fun startSpeech2() {
        if (!initialized) {
            aiCallback?.notifyError(-1, "startSpeech failed: sdk is not initialized")
            return
        }
        // Checks only initialization, not whether a session exists. A failure is reported through
        // the current AI callback, if one is set.
        EApiCore.get().startSpeech(MGAudioInputMode.MGAudioInputModeContinuous)
    }

    /**
     * The core stop is wrapped so that a throwing stop still clears the session, flushes the AI
     * track and drops audio focus.
     */
    @JvmStatic fun stopAiSession() {
        // 停掉当前 session，清空 AI 播放 track 并释放音频焦点。
        val s = session
        if (s != null) runCatching { EApiCore.get().stopSession(s) }
            .onFailure { Log.e(TAG, "stopAiSession failed", it) }
        session = null
        stopAndFlushAudioTrack(playbackTrack)
        abandonAudioFocus()
    }

    /**
     * Always builds a mono, 16-bit streaming track. The buffer is four times the platform minimum:
     * a minimum of 1280 bytes gives 5120. An error or zero minimum falls back to 4096 bytes.
     */
    @JvmStatic fun createAudioTrack(attributes: AudioAttributes, sampleRate: Int): AudioTrack {
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // 缓冲取最小值的 4 倍；拿不到最小值时退回 4096 字节。
        val bufferSize = if (minBufferSize > 0) minBufferSize * 4 else 4096
        return AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /**
     * Keeps the interpretation track in step with the stored config. When enable is true, it also
     * switches to communication mode and points output at a Bluetooth device. Without a stored
     * InterpretationConfig nothing happens at all.
     */
    @JvmStatic fun routeAudioToBluetooth(enable: Boolean) {
        val config = interpretationConfig ?: return
        val sampleRate = config.sampleRate
        // The track is rebuilt when it is missing, not initialized, or built at another rate. The
        // old one is released first, with any error ignored.
        val needsTrackRefresh =
            simultaneousTrack == null ||
                simultaneousTrack?.state != AudioTrack.STATE_INITIALIZED ||
                simultaneousSampleRate != sampleRate
        if (needsTrackRefresh) {
            runCatching { simultaneousTrack?.release() }
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            simultaneousTrack = createAudioTrack(attrs, sampleRate)
            simultaneousSampleRate = sampleRate
        }
        // The track refresh above runs even when routing is off, which is why initialize and
        // non-Bluetooth tasks call this with false.
        if (!enable) return

        val audio = audioManager ?: return
        runCatching {
            // The mode is saved before it is changed so that clearBluetoothRoute can put it back.
            previousAudioMode = audio.mode
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            // The first matching output in the order the platform returns wins, whether it is SCO,
            // A2DP or BLE.
            val target = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { device ->
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
            // When no Bluetooth output is found, the communication mode set above stays in place
            // with no device chosen.
            if (target != null) {
                // From API level S on, the matched device is set as the communication device.
                // Older levels turn on SCO, whatever type of device matched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.setCommunicationDevice(target)
                } else {
                    audio.setBluetoothScoOn(true)
                    audio.startBluetoothSco()
                }
                // 同时把同传 track 首选设备锁到 BT，这样 AudioTrack.write 不会跑到手机
                // 内置 speaker。
                simultaneousTrack?.setPreferredDevice(target)
            }
        }.onFailure { Log.e(TAG, "routeAudioToBluetooth failed", it) }
    }

    /**
     * Runs from every stop and release, even when routing was never enabled. It then sets the mode
     * to the saved value, which stays MODE_NORMAL until a routing call has stored another.
     */
    @JvmStatic fun clearBluetoothRoute() {
        val audio = audioManager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            } else {
                audio.stopBluetoothSco()
                audio.isBluetoothScoOn = false
            }
            audio.mode = previousAudioMode
        }.onFailure { Log.e(TAG, "clearBluetoothRoute failed", it) }
    }

    /**
     * Reuses the AI track only while it is initialized. A released or failed track is replaced by
     * a new 16 kHz media/music track.
     */
    @JvmStatic fun ensurePlaybackTrack() {
        val existing = playbackTrack
        if (existing != null && existing.state == AudioTrack.STATE_INITIALIZED) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build()
        playbackTrack = createAudioTrack(attrs, TTS_PLAYBACK_SAMPLE_RATE)
    }

    // 在嵌套的 Map / Iterable 里按 key 找第一个值，返回其字符串形式。
    @JvmStatic fun findValueByKey(value: Any?, key: String): String? {
        // Checks a map's own keys before descending into its values, so a shallower match wins.
        // For {"a": {"id": 1}, "id": 2} with key "id", the result is "2". A matching key with a
        // null value does not count, and the search goes on. Keys are compared by toString, so an
        // Int key 5 matches "5". Arrays are not Iterable and are not searched.
        if (value is Map<*, *>) {
            val entry = value.entries.firstOrNull { it.key?.toString() == key }
            entry?.value?.toString()?.let { return it }
            for (child in value.values) {
                findValueByKey(child, key)?.let { return it }
            }
            return null
        }
        if (value is Iterable<*>) {
            for (child in value) {
                findValueByKey(child, key)?.let { return it }
            }
        }
        return null
    }

    /**
     * Stops only a playing track and then flushes it. Flush discards queued stream data only on a
     * stopped or paused track, so the stop comes first. A paused track is flushed without a stop.
     * Null or uninitialized tracks are skipped.
     */
    @JvmStatic fun stopAndFlushAudioTrack(track: AudioTrack?) {
        runCatching {
            if (track != null && track.state == AudioTrack.STATE_INITIALIZED) {
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop()
                }
                track.flush()
            }
        }.onFailure { Log.e(TAG, "stopAndFlushAudioTrack failed", it) }
    }

    /**
     * The field is cleared even when release throws, so a later start always builds a fresh
     * recorder.
     */
    @JvmStatic fun releaseSimultaneousAudioRecord() {
        runCatching { simultaneousRecord?.release() }
            .onFailure { Log.e(TAG, "releaseSimultaneousAudioRecord failed", it) }
        simultaneousRecord = null
    }

    /**
     * Both inputs are trimmed first, so "  en " is sent as "en". Whitespace-only text or language
     * is rejected before the core is called. The two result handlers wrap the same callback with
     * the numbers 0 and 1.
     */
    @JvmStatic fun queryMeetingSummary2(text: String, language: String, callback: ProxyAdapter) {
        if (!isInitialized()) {
            callback.onError("queryMeetingSummary failed: sdk is not initialized")
            return
        }
        val lang = language.trim()
        if (lang.isBlank()) {
            callback.onError("queryMeetingSummary failed: language is blank")
            return
        }
        val normalized = text.trim()
        if (normalized.isBlank()) {
            callback.onError("queryMeetingSummary failed: text is blank")
            return
        }
        EApiCore.get().queryMeetingSummary(
            MeetingSummaryBody(1, normalized, lang),
            RecognitionResultHandler(callback, 0),
            RecognitionResultHandler(callback, 1),
        )
    }

    /**
     * Does nothing unless a focus request was recorded. If the audio manager is missing, both
     * flags stay set.
     */
    @JvmStatic fun abandonAudioFocus() {
        if (!focusRequested) return
        val audio = audioManager ?: return
        runCatching {
            val req = focusRequest
            if (req != null) audio.abandonAudioFocusRequest(req)
            focusRequest = null
            focusRequested = false
        }.onFailure { Log.e(TAG, "abandonAudioFocus failed", it) }
    }

    /**
     * Pauses only an initialized, playing track and leaves its queued data in place, unlike
     * stopAndFlushAudioTrack.
     */
    @JvmStatic fun pauseAudioTrack(track: AudioTrack?) {
        runCatching {
            if (track != null && track.state == AudioTrack.STATE_INITIALIZED &&
                track.playState == AudioTrack.PLAYSTATE_PLAYING
            ) {
                track.pause()
            }
        }.onFailure { Log.e(TAG, "pauseAudioTrack failed", it) }
    }

    /**
     * Applies only to tasks that capture through AudioRecord; externally fed tasks return false.
     * The recording loop is cancelled before the recorder stops. The recorder object and the open
     * task stay in place for resume, and the listener gets (true, true), matching the running and
     * paused flags.
     */
    @JvmStatic fun pauseSimultaneousInterpretation(): Boolean {
        if (!interpretationRunning || interpretationPaused) return false
        val config = interpretationConfig ?: return false
        if (!config.useAudioRecord) return false
        recordingJob?.cancel()
        recordingJob = null
        runCatching {
            if (simultaneousRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                simultaneousRecord?.stop()
            }
        }.onFailure { Log.e(TAG, "pauseSimultaneousInterpretation failed", it) }
        interpretationPaused = true
        interpretationListener?.onStateChanged(true, true)
        return true
    }

    /**
     * Needs the recorder that pause kept. If startRecording throws, the task stays paused and the
     * error goes to the listener. On success, a new loop is launched with the current task id.
     */
    @JvmStatic fun resumeSimultaneousInterpretation(): Boolean {
        if (!interpretationRunning || !interpretationPaused) return false
        val config = interpretationConfig ?: return false
        if (!config.useAudioRecord) return false
        val record = simultaneousRecord ?: return false
        try {
            record.startRecording()
        } catch (exception: Exception) {
            interpretationListener?.onError(
                "resumeSimultaneousInterpretation failed: ${exception.message.orEmpty()}",
            )
            return false
        }
        interpretationPaused = false
        interpretationListener?.onStateChanged(true, false)
        startRecordingLoop()
        return true
    }

    /**
     * Takes audio supplied by the caller. An empty task id or an already-sent finish returns false
     * without calling the core, and an exception from the core also gives false. finishSent is set
     * only after the core call returns normally, so a failed final write can be tried again.
     */
    @JvmStatic fun writeSimultaneousAudio(bytes: ByteArray, finished: Boolean, requestTaskId: String): Boolean {
        if (requestTaskId.isEmpty() || finishSent) return false
        return runCatching {
            EApiCore.get().writeSimultaneousInterpretationToTask(bytes, finished, requestTaskId)
            if (finished) finishSent = true
            true
        }.onFailure {
            Log.e(TAG, "writeSimultaneousInterpretationToTask failed", it)
        }.getOrDefault(false)
    }

    /**
     * Image decoding and encoding run on the caller's thread before the launch; only the request
     * itself moves to IO.
     */
    @JvmStatic fun sendVisualQuestion(prompt: ImagePrompt) {
        // 把图片文件读成 base64。没文件直接报错。
        val path = prompt.imagePath
        val base64Image =
            if (path.isNullOrEmpty()) {
                null
            } else {
                val file = File(path)
                if (file.exists() && file.isFile) {
                    // This first decode reads only the bounds, so the size is known without
                    // allocating pixels.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(path, opts)
                    val imgW = opts.outWidth
                    val imgH = opts.outHeight
                    val targetW = 1080
                    val targetH = 1920
                    var sample = 1
                    var w = imgW
                    var h = imgH
                    // Halves while both halved sides still reach 1080 by 1920, giving a power of
                    // two. 4320×7680 goes to 2160×3840 and then 1080×1920, so sample is 4.
                    // 4000×3000 stays at 1 because 1500 is below 1920. A failed bounds decode
                    // leaves negative sizes and sample 1.
                    while (w / 2 >= targetW && h / 2 >= targetH) {
                        sample *= 2
                        w /= 2
                        h /= 2
                    }
                    val opts2 = BitmapFactory.Options().apply {
                        inJustDecodeBounds = false
                        inSampleSize = sample
                        // RGB_565 uses two bytes per pixel and has no alpha, which JPEG cannot
                        // store anyway.
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                    val bitmap = BitmapFactory.decodeFile(path, opts2)
                    if (bitmap != null) {
                        val out = ByteArrayOutputStream()
                        // Quality 80 JPEG. The bitmap is recycled right after compression because
                        // only the bytes are used, and NO_WRAP gives one line of base64 without
                        // newlines.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                        bitmap.recycle()
                        val bytes = out.toByteArray()
                        try {
                            out.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Base64.encodeToString(bytes, Base64.NO_WRAP)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        // A missing path, a missing file and a failed decode all end here with the same message,
        // which is reported only if an AI callback is set.
        if (base64Image.isNullOrEmpty()) {
            aiCallback?.notifyError(-1, "sendVisualQuestion failed: image is empty")
            return
        }
        val question = prompt.question
        val s = session
        val cb = aiCallback
        // Session and callback are read once into locals, so the launched job keeps these values
        // even if createSession or release replaces the fields.
        if (s == null || cb == null) {
            cb?.notifyError(-1, "sendVisualQuestion failed: session is not ready")
            return
        }
        // Dispatchers.IO overrides the scope's main dispatcher for this job. The job still belongs
        // to requestScope and is cancelled by release.
        requestScope.launch(Dispatchers.IO) { sendVisualQuestionCoroutine(s, question, base64Image, cb) }
    }

    /**
     * Returns true only after a task id exists and recording, when used, has started. The
     * validation checks return false before any field is changed.
     */
    @JvmStatic fun startSimultaneousInterpretation(
        config: InterpretationConfig,
        callback: SimultaneousCallback,
    ): Boolean {
        if (!isInitialized()) {
            callback.onError("startSimultaneousInterpretation failed: sdk is not initialized")
            return false
        }
        if (interpretationRunning) {
            callback.onError("startSimultaneousInterpretation failed: task is already running")
            return false
        }

        val fromLanguage = config.fromLanguage
        if (fromLanguage.toString().isBlank()) {
            callback.onError("startSimultaneousInterpretation failed: fromLanguage is blank")
            return false
        }
        val toLanguage = config.toLanguage
        if (toLanguage.toString().isBlank()) {
            callback.onError("startSimultaneousInterpretation failed: toLanguage is blank")
            return false
        }
        val sampleRate = config.sampleRate
        if (sampleRate <= 0) {
            callback.onError("startSimultaneousInterpretation failed: sampleRate must be > 0")
            return false
        }
        val packetSizeBytes = config.packetSizeBytes
        if (packetSizeBytes <= 0) {
            callback.onError("startSimultaneousInterpretation failed: packetSizeBytes must be > 0")
            return false
        }
        val packetIntervalMs = config.packetIntervalMs
        // A zero interval is accepted; only a negative value is rejected.
        if (packetIntervalMs < 0) {
            callback.onError("startSimultaneousInterpretation failed: packetIntervalMs must be >= 0")
            return false
        }

        // From here on, later failures undo their own work: they clear Bluetooth routing when it
        // was requested and release the recorder.
        interpretationConfig = config
        interpretationListener = callback
        // 需要保存输出但没指定路径时，放到外部应用数据目录下，用语言对和时间戳命名。
        outputPcmPath = if (config.saveOutput) {
            config.outputPath ?: run {
                val externalCacheDir =
                    if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                        appContext?.externalCacheDir
                    } else {
                        null
                    }
                // The parent of the external cache dir is the app's external data folder. When
                // storage is not mounted, the path is the bare file name. An explicit outputPath
                // always wins.
                val appDataPath = externalCacheDir?.parentFile?.absolutePath ?: ""
                (fromLanguage + "_" + toLanguage + "_" + System.currentTimeMillis() + ".pcm").let { name ->
                    if (appDataPath.isEmpty()) name else File(appDataPath, name).path
                }
            }
        } else {
            null
        }
        // Reset so that the new task can take its own finished packet.
        finishSent = false
        // Also rebuilds the interpretation track at the config rate, whether or not Bluetooth is
        // requested.
        routeAudioToBluetooth(config.routeToBluetooth)

        val audioRecord = if (config.useAudioRecord) {
            val minBufferSize = AudioRecord.getMinBufferSize(
                config.sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // Twice the larger of the platform minimum and one packet: a minimum of 1280 with
            // 3200-byte packets gives max(2560, 6400) = 6400 bytes. An error minimum leaves room
            // for just two packets.
            val recordBufferSize = if (minBufferSize > 0) {
                maxOf(minBufferSize * 2, packetSizeBytes * 2)
            } else {
                packetSizeBytes * 2
            }
            val rec = runCatching {
                AudioRecord(
                    config.audioSource,
                    config.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordBufferSize,
                )
            }.getOrNull()
            // Constructor exceptions become null here. Routing is undone only when it was
            // requested.
            if (rec == null) {
                if (config.routeToBluetooth) clearBluetoothRoute()
                callback.onError("startSimultaneousInterpretation failed: AudioRecord init error")
                return false
            }
            rec
        } else {
            null
        }
        // The constructor can return without throwing yet leave the recorder uninitialized, so
        // state is checked separately and the object released.
        if (config.useAudioRecord && (audioRecord == null || audioRecord.state != AudioRecord.STATE_INITIALIZED)) {
            audioRecord?.release()
            if (config.routeToBluetooth) clearBluetoothRoute()
            callback.onError("startSimultaneousInterpretation failed: AudioRecord not initialized")
            return false
        }
        // Stores null when useAudioRecord is false.
        simultaneousRecord = audioRecord
        val recordState = audioRecord?.state ?: AudioRecord.STATE_UNINITIALIZED

        // 用 SDK 起同传任务。
        val taskIdValue = EApiCore.get().startSimultaneosInterpretationOverseasTask(
            SimultaneousInterpretationStreamtrans(fromLanguage, toLanguage),
            SimultaneousAudioHandler(config, callback),
            { CallbackRouter(4, callback).invoke(it) },
            {},
            {},
            SimultaneousRecognitionHandler(callback),
            SimultaneousTranslationHandler(callback),
            { Log.d("PrilaZaSdkPlugin", "simultaneous onFinish") },
        )
        taskId = taskIdValue
        // An empty id means no task was opened, so only the recorder and routing are undone.
        if (taskIdValue.isEmpty()) {
            releaseSimultaneousAudioRecord()
            if (config.routeToBluetooth) clearBluetoothRoute()
            callback.onError("startSimultaneousInterpretation failed: taskId is empty")
            return false
        }

        // 等一切就绪后再启动录音。
        if (config.useAudioRecord && audioRecord != null) {
            try {
                audioRecord.startRecording()
            } catch (startError: Exception) {
                stopSimultaneousInterpretation(notify = false)
                callback.onError("startSimultaneousInterpretation failed: ${startError.message.orEmpty()}")
                return false
            }
        }
        interpretationRunning = true
        interpretationPaused = false
        Log.d("PrilaZaSdkPlugin", "simultaneous onStarted: taskId=${taskId}, outputPcmPath=${outputPcmPath}")
        // The start event carries the task id and output path; the path is null when saving is
        // off.
        callback.plugin.emitEvent(mapOf("taskId" to taskId, "outputPcmPath" to outputPcmPath), "onSimultaneousStarted")
        callback.onStateChanged(true, false)
        // Externally fed tasks get no loop; their audio arrives through writeSimultaneousAudio.
        if (config.useAudioRecord) {
            startRecordingLoop()
        }
        return true
    }

    /**
     * Each step checks its own state and the flags are reset regardless, so calling it with
     * nothing active only resets fields and clears routing.
     */
    @JvmStatic fun stopSimultaneousInterpretation(notify: Boolean) {
        recordingJob?.cancel()
        recordingJob = null
        runCatching {
            if (simultaneousRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                simultaneousRecord?.stop()
            }
        }.onFailure { Log.e(TAG, "stopSimultaneousInterpretation recorder stop failed", it) }

        // The empty finished packet is sent only if none was sent before, and then the task is
        // stopped. A failure in either core call is logged and teardown continues.
        if (taskId.isNotEmpty()) {
            if (!finishSent) {
                runCatching {
                    EApiCore.get().writeSimultaneousInterpretationToTask(ByteArray(0), true, taskId)
                    finishSent = true
                }.onFailure { Log.e(TAG, "finish simultaneous task failed", it) }
            }
            runCatching { EApiCore.get().stopSimultaneousInterpretationOverseasToTask(taskId) }
                .onFailure { Log.e(TAG, "stop simultaneous task failed", it) }
        }

        // All fields and audio objects are cleared before the listener is called, so a task
        // started from that callback begins from reset state.
        taskId = ""
        outputPcmPath = null
        finishSent = false
        interpretationRunning = false
        interpretationPaused = false

        stopAndFlushAudioTrack(simultaneousTrack)
        releaseSimultaneousAudioRecord()
        clearBluetoothRoute()
        // The listener always hears the stopped state; notify adds stopping playback and the stop
        // event. The listener reference is kept until release.
        interpretationListener?.let { callback ->
            callback.onStateChanged(false, false)
            if (notify) {
                Log.d("PrilaZaSdkPlugin", "simultaneous onStopped")
                callback.plugin.stopPlayback()
                callback.plugin.emitEvent(true, "onSimultaneousStopped")
            }
        }
    }

    /**
     * The previous loop is cancelled and the task id captured now, so the loop keeps writing to
     * the task it was started for. Without a recorder or config no loop starts, and recordingJob
     * keeps the cancelled job.
     */
    @JvmStatic fun startRecordingLoop() {
        recordingJob?.cancel()
        val currentTaskId = taskId
        val audioRecord = simultaneousRecord ?: return
        val config = interpretationConfig ?: return
        // scope 已限流为单 worker，录音循环自然串行。
        recordingJob = recordingScope.launch { audioStreamCoroutine(config, audioRecord, currentTaskId) }
    }

    @JvmStatic fun release() {
        stopSimultaneousInterpretation(notify = false)
        stopAiSession()
        // Only the children are cancelled: this object outlives a release, and a later
        // initialize needs working scopes.
        aiScope.coroutineContext.cancelChildren()
        eventScope.coroutineContext.cancelChildren()
        recordingScope.coroutineContext.cancelChildren()
        requestScope.coroutineContext.cancelChildren()
        // Both tracks are released in one block, so a throw from the first skips the second. The
        // fields are cleared afterwards either way.
        runCatching {
            playbackTrack?.release()
            simultaneousTrack?.release()
        }.onFailure { Log.e(TAG, "release audioTrack failed", it) }
        playbackTrack = null
        simultaneousTrack = null
        releaseSimultaneousAudioRecord()
        clearBluetoothRoute()
        abandonAudioFocus()
        // Callbacks are dropped last, after the stop paths above have used them.
        session = null
        aiCallback = null
        interpretationListener = null
    }

    @JvmStatic fun isInitialized(): Boolean = initialized

    private const val TAG = "PrilaZaSdk"
    /**
     * Sample rate in Hz of the AI playback track, read only by ensurePlaybackTrack.
     */
    private const val TTS_PLAYBACK_SAMPLE_RATE = 16000
}
