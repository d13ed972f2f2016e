/*
 * Handles events from one WebSocket connection of a speech session. Binary frames carry reply
 * audio, and text frames carry JSON events that drive session state and the IAbaseSmart callback.
 * Each listener is bound to the connection generation it was created for, so events from a
 * replaced socket are ignored. On open it sends session.create, then re-submits frames queued
 * while connecting; session.created starts a single heartbeat loop. ASR and response.created
 * events switch the active responseId and reset per-response work. Close and failure clear
 * responseId, chunkSequence, heartbeat and sessionCreated, and every callback runs through
 * safeCallback.
 */
package app.speech2

import android.util.Log
import app.store.KeyStore
import com.daltenix.eyeEar.utils.printLog
import com.daltenix.eyeEar.utils.FileUtil
import com.daltenix.eyeEar.utils.toJson
import com.daltenix.eyeEar.utils.toType
import com.daltenix.eyeEar.data.OutputAudioFormat
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SmartResult
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class SpeechSocketListener(private val session: SpeechSessionManager,private val assistantId: String, private val connectionId: Int) : WebSocketListener() {

    /**
     * True once the session has moved to a newer connection generation than the one this listener
     * was built with. Each handler checks it so that an old socket cannot change current state.
     */
    private val isStale get() = connectionId != session.connectionGeneration

    // 回调外部监听，捕获监听内部抛出的异常
    private inline fun safeCallback(name: String, block: IAbaseSmart.() -> Unit) {
        // With no callback registered the block is skipped. Exceptions thrown by the listener are
        // logged under the given name and swallowed, so they cannot abort the socket handler that
        // called it.
        val callback = session.callback ?: return
        try {
            callback.block()
        } catch (e: Exception) {
            printLog(Log.VERBOSE, "safeCallback [$name] exception: ${e.message}", "IAbaseSmart Callback Exception")
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        if (isStale) return
        // A null responseId means the current response was cancelled or the connection closed, so
        // audio that arrives afterwards is dropped.
        if (session.responseId == null) {
            printLog(Log.DEBUG, "onMessage(byteData）already cancel this response")
            return
        }
        printLog(Log.DEBUG, "onMessage bytes $bytes")
        // Log path under the root directory, named after the current responseId.
        session.pendingTag = FileUtil.rootDir() + "/app_logs/input_" + session.responseId + ".pcm"
        val option = session.smartOption
        //如果返回音频是pcm的，校验responseId后取出音频数据
        if (option?.output_audio_format == OutputAudioFormat.pcm.type) {
            val bytes = bytes.toByteArray()
            // PCM frames carry 11 bytes of overhead. Bytes 2–6 hold a five-character response id
            // fragment, bytes 7–8 a big-endian index, and audio starts at byte 9 with the last two
            // bytes left out. For example, a 111-byte frame yields 100 audio bytes, copied from
            // offsets 9 through 108. Frames of 11 bytes or fewer are ignored.
            if (bytes.size > 11) {
                try {
                    val index = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort(7)
                    printLog(Log.DEBUG, "index = $index")
                    val responseId = String(bytes, 2, 5, Charsets.UTF_8)
                    printLog(Log.DEBUG, "responseId = $responseId")
                    // The fragment only has to appear somewhere inside the current responseId.
                    // Audio belonging to any other response is discarded.
                    if (!session.responseId!!.contains(responseId)) {
                        printLog(Log.DEBUG, "已更换response:$responseId，丢弃数据")
                        return
                    }
                    val realAudioData = ByteArray(bytes.size - 11)
                    System.arraycopy(bytes, 9, realAudioData, 0, realAudioData.size)
                    if (KeyStore.getInstance().saveAudioEnabled) {
                        // When audio saving is enabled, the payload also goes to PcmSendCoroutine
                        // on the IO dispatcher, independently of the callback below.
                        session.scope.launch(Dispatchers.IO, block = PcmSendCoroutine(session, realAudioData, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
                    }
                    safeCallback("onAudioData-pcm") { onAudioData(realAudioData) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    printLog(Log.DEBUG,"parse audio Exception:$Unit")
                }
            }
        } else {
            // Formats other than PCM forward the whole frame unchanged; empty frames are skipped.
            try {
                if (bytes.size>0) {
                    safeCallback("onAudioData-raw") { onAudioData(bytes.toByteArray()) }
                }
            } catch (e: Exception) {
                printLog(Log.DEBUG,e.stackTraceToString())
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        if (isStale) return
        printLog(Log.DEBUG, "onMessage text = $text")
        // Empty text maps to null instead of failing, so it reaches onSuccess and reports 10087.
        // Text that cannot be parsed as SmartResult reports 10086 and stops the heartbeat.
        runCatching {
            if (text.isNullOrEmpty()) null else text.toType<SmartResult>()
        }.onSuccess {
            try {
                it ?: run {
                    safeCallback("onFailure-emptySuccess") { onFailure(10087, "") }
                    // runCatching and onSuccess are inline, so this return leaves onMessage
                    // itself. The other returns in this block behave the same way.
                    return
                }
                if (it.type == "token.auth.error") {
                    safeCallback("onFailure-tokenAuth") { onFailure(10088, "token 过期，请重新初始化") }
                } else {
                    when (it.type) {
                        "session.created" -> {
                            // 会话创建
                            session.sessionCreated = true
                            session.serverSessionId = it.session_id
                            safeCallback("onMessage-sessionCreated") { onMessage(text) }
                            // Guard that keeps a repeated session.created from starting a second
                            // heartbeat loop.
                            if (session.heartbeatActive) {
                                printLog(Log.DEBUG, "心跳已经在运行")
                                return
                            }
                            session.heartbeatActive = true
                            // The loop re-reads heartbeatActive on every pass, so clearing the
                            // flag ends it after the current delay.
                            session.heartbeatJob = session.scope.launch {
                                HeartbeatSender(session).sendHeartbeats(this)
                            }
                        }

                        "response.asr.recognized" -> {// asr完成
                            // ASR completion opens a new response. The end-speech timer and any
                            // pending send are cancelled and per-response state is reset before
                            // the new id is used.
                            session.endSpeechJob?.cancel()
                            session.responseId = it.response_id
                            // Recording the id lets a later response.created with the same id be
                            // ignored. A null id is stored as an empty string.
                            session.recordedChunks.add(it.response_id ?: "");

                            session.sendJob?.cancel()
                            session.resetForNewResponse()

                            session.cancelSilenceJob()
                            // Manual input mode gets onVADCompleted. Other modes get a speech-end
                            // state change stamped in microseconds (milliseconds times 1000).
                            if (session.inputMode == MGAudioInputMode.MGAudioInputModeManual) {
                                safeCallback("onVADCompleted-asrRecognized") { onVADCompleted() }
                            } else {
                                safeCallback("onVADStateChanged-asrRecognized") { onVADStateChanged(MGVADState.MGVADStateSpeechEnd, System.currentTimeMillis() * 1000) }
                            }

                            session.sessionStartTime = System.currentTimeMillis()
                            // The listener receives a synthesized message typed response.created,
                            // built from this event's ids and text, in place of the raw text.
                            safeCallback("onMessage-asrRecognized") {
                                val res = JsonObject()
                                res.addProperty("event_id", it.event_id)
                                res.addProperty("response_id", it.response_id)
                                res.addProperty("text", it.text)
                                res.addProperty("type", "response.created")
                                onMessage(res.toJson())
                            }
                        }

                        "response.created" -> {
                            session.endSpeechJob?.cancel()
                            // Only an id different from the active one resets state. If that id
                            // was already recorded by response.asr.recognized, the whole event is
                            // skipped, intent included.
                            if (session.responseId != it.response_id) {
                                if (session.recordedChunks.contains(it.response_id)){
                                    return
                                }
                                session.responseId = it.response_id
                                printLog(Log.DEBUG,"response.created 停止对话了")
                                session.sendJob?.cancel()
                                session.resetForNewResponse()

                                session.cancelSilenceJob()
                                if (session.inputMode == MGAudioInputMode.MGAudioInputModeManual) {
                                    safeCallback("onVADCompleted-responseCreated") { onVADCompleted() }
                                } else {
                                    safeCallback("onVADStateChanged-responseCreated") { onVADStateChanged(MGVADState.MGVADStateSpeechEnd, System.currentTimeMillis() * 1000) }
                                }

                                // Both branches forward the same raw text; only the logged
                                // callback name differs.
                                if (it.text.isNullOrEmpty()) {
                                    safeCallback("onMessage-responseCreated") { onMessage(text) }
                                } else {
                                    safeCallback("onMessage-responseCreatedWithText") { onMessage(text) }
                                }
                            }
                            // Intent is handled even when the id matches the active response. The
                            // first array element's type and its params, with the recognized text
                            // added as asrText, go to onIntentionAction. An empty array or missing
                            // params throws, and the catch below logs it.
                            if (!it.intent.isNullOrEmpty()) {
                                val jsonArray = JSONArray(it.intent)
                                val firstObject: JSONObject = jsonArray.getJSONObject(0)
                                val params: JSONObject = firstObject.getJSONObject("params")
                                params.put("asrText", it.text)
                                safeCallback("onIntentionAction") {
                                    onIntentionAction(firstObject.optString("type"), params.toString())
                                }
                            }
                        }

                        "response.text.done" -> {
                            // Completion events for a cancelled response (responseId null) are not
                            // reported.
                            if (session.responseId == null) {
                                printLog(Log.DEBUG, "response.text.done:already cancel this response")
                                return
                            }
                            safeCallback("onMessageFinished") { onMessageFinished(text) }
                        }

                        "response.audio.done" -> {
                            if (session.responseId == null) {
                                printLog(Log.DEBUG, "response.audio.done:already cancel this response")
                                return
                            }
                            safeCallback("onAudioDataFinished") { onAudioDataFinished(text) }
                        }

                        "pong" -> printLog(Log.DEBUG, it.toJson())
                        else -> {
                            // Other event types are forwarded only when they carry no intent and a
                            // response is active. Events that do carry an intent are not passed on
                            // here.
                            if (it.intent.isNullOrEmpty()) {
                                if (session.responseId == null) {
                                    printLog(Log.DEBUG, "result.intent.isNullOrEmpty():already cancel this response")
                                    return
                                }
                                safeCallback("onMessage-default") { onMessage(text) }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                printLog(Log.DEBUG, "$Unit")
            }
        }.onFailure {
            // Any parse failure also stops the heartbeat before the listener is told.
            printLog(Log.DEBUG, "onFailure text = $text")
            session.stopHeartbeat()
            safeCallback("onFailure-parseError") { onFailure(10086, it.message ?: "") }
        }

    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        printLog(Log.DEBUG,"onClosed $code, $reason")
        // The stale check comes after logging, so closes of old sockets still show up in the log.
        if (isStale) {
            printLog(Log.DEBUG,"onClosed from stale connection, ignore")
            return
        }
        // Clearing responseId drops any late audio or completion frames. Setting sessionCreated to
        // false also makes a pending NoAnswerTimeoutJob return without acting.
        session.responseId = null
        session.chunkSequence=null
        session.stopHeartbeat()
        session.sessionCreated = false

        safeCallback("onClosed") { onClosed(code, reason) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        if (isStale) return
        // Same reset as onClosed, but the callback is not notified here.
        session.responseId = null
        session.chunkSequence=null
        session.stopHeartbeat()
        session.sessionCreated = false
        printLog(Log.DEBUG,"onClosing $code, $reason")

    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        runCatching {
            printLog(Log.DEBUG,"报错了$t")
            printLog(Log.DEBUG,"onFailure ${response?.toJson() ?: "response is null"}")
        }
        // The socket is cancelled before the stale check, so a failing old connection is torn down
        // as well.
        webSocket.cancel()
        if (isStale) {
            printLog(Log.DEBUG,"onFailure from stale connection, ignore")
            return
        }
        session.responseId = null
        session.chunkSequence=null
        session.stopHeartbeat()
        session.sessionCreated = false

        // Without an HTTP response, the listener gets code -1 and an empty message.
        safeCallback("onFailure") { onFailure(response?.code ?: -1, response?.message ?: "") }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        printLog(Log.DEBUG,"onOpen")
        if (isStale) {
            printLog(Log.DEBUG,"onOpen from stale connection, ignore")
            return
        }
        // Set before any frame below is submitted through sendOrEnqueue.
        session.socketReady = true
        // Frames queued while connecting go out after session.create.
        val queued = session.sendQueue.value.toList()
        session.sendQueue.value.clear()
        var keyResult = KeyStore.getInstance().getKeyResult()
        // Removing the dashes from a UUID gives a 32-character hex event id.
        val eventId = UUID.randomUUID().toString().replace("-", "")
        // A non-empty session id replaces the stored configCode for this session.
        if (!session.sessionId.isNullOrEmpty()) {
            keyResult = keyResult.copy(configCode = session.sessionId)
        }
        var optionJson: String? = null
        val option = session.smartOption
        if (option != null) {
            // Language, voice, volume, pitch rate, speech rate and ext from the option override
            // the stored multimodal settings. Without an option, the option JSON field is sent as
            // null.
            val model = keyResult.multimodal?.copy(
                language = option.language,
                voice = option.voice,
                volume = option.volume,
                pitch_rate = option.pitch_rate,
                speech_rate = option.speech_rate,
                ext = option.ext
            )
            optionJson = model!!.toJsonString()
        }
        session.sendOrEnqueue(
            FrameType.TEXT,
            Session(eventId, null, "session.create", null, keyResult.wsToken, keyResult.devicceSN, keyResult.tenantCode, keyResult.configCode, assistantId, null, optionJson).toJson().toByteArray()
        )
        queued.forEach { session.sendOrEnqueue(it.first, it.second) }
    }
}
