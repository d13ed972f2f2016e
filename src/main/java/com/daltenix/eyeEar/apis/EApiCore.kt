/*
 * Serves as the SDK facade, built once as a lazy singleton, that passes caller requests on to
 * several shared components. Those are the backend calls on baseModel, the multimodal speech
 * session in MultimodalSession.shared, the streaming translator in
 * OverseasSpeechProvider.INSTANCE, the task registry in MsSdkTaskProvider.instance and the music
 * helper. Network work runs on an IO coroutine scope, and results come back through caller
 * lambdas, some switched to the main thread and some invoked on the worker. Several features first
 * check the support flags in AppManager.instance.keyResult and answer at once with a fixed notice
 * when the flag is off. Speech commands depend on MultimodalSession.shared.sessionCreated, so
 * createSession must succeed before audio, respond, QA or stop calls have any effect.
 */
package com.daltenix.eyeEar.apis

import android.content.Context
import android.os.RemoteException
import app.speech2.AudioPlayer
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.SmartConfigModel
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.helpers.qmusic.QmusicHelper
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.daltenix.eyeEar.steam.MicroRecordStream
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import app.store.KeyStore as AppManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.daltenix.eyeEar.utils.SdkLog
import speech.recognition.SpeechTranslationTask as MsSdkTranslationTask
import speech.recognition.StartRecognitionJob
import app.logging2.ReportCache as ReportScheduler
import app.logging2.uploadLoop
import app.logging2.ReportBuilder as UsageReport
import app.speech2.FrameType
import app.speech2.MsSdkTaskProvider
import app.speech2.SpeechSessionManager as MultimodalSession
import app.speech2.SimultaneousInterpreter as OverseasSpeech
import app.speech2.InterpreterHolder as OverseasSpeechProvider
import app.speech2.PollingEventManager
import app.speech2.RecognitionEventHandler as RecognitionHandler
import app.speech2.SessionStartedListener as SessionStartedHandler
import app.speech2.SessionStoppedListener as SessionStoppedHandler
import app.speech2.TranslationSynthesisHandler as SynthesizingHandler
import app.speech2.TranslationRecognizedHandler as TranslatedHandler
import app.speech2.RecognizingListener as TranslatingHandler
import com.daltenix.eyeEar.utils.FileUtil
import com.microsoft.cognitiveservices.speech.util.EventHandler
import com.daltenix.eyeEar.utils.JsonUtils as JsonUtil
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutionException

/**
 * The constructor is private, so the only instance comes from Helper.instance, reached through
 * get(). Building that instance runs the init block, which restarts the periodic report upload.
 */
class EApiCore private constructor() {

    /**
     * Returns true only when supportFun is present and its multimodal flag is set. createSession
     * applies the same test before it opens a session.
     */
    fun isSupportMultiModelAi(): Boolean {
        val supportFun = AppManager.instance.keyResult.supportFun
        return supportFun != null && supportFun.isSupportMutilModel
    }

    companion object {

        /**
         * The lazy property reads Helper.instance on first access. Helper is an object, so
         * EApiCore is constructed when that object is first initialized.
         */
        private val instance: EApiCore by lazy {
            Helper.instance
        }

        fun get(): EApiCore {
            return instance
        }
    }

    /// 协程（为了提高代码的性能和扩展性，尽量在非主线程执行任务）
    private val mCoroutineScope: CoroutineScope by lazy(LazyThreadSafetyMode.NONE) {
        // SupervisorJob lets one launched request fail without cancelling the scope or its other
        // children. LazyThreadSafetyMode.NONE means the first access takes no lock.
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    init {
        // 每5分钟执行一次的周期任务，重新创建前先取消旧任务
        ReportScheduler.job?.cancel()
        // The upload loop is launched in ReportScheduler.scope, not in mCoroutineScope, so its
        // lifetime belongs to ReportScheduler. The job handle is kept there so the next
        // construction can cancel it.
        ReportScheduler.job = ReportScheduler.scope.launch {
            uploadLoop(300000L)
        }
    }

    /**
     * 初始化SDK
     * @param body InitBody
     * @param onSuccess 成功回调
     * @param onError 失败回调
     */
    fun initCore(body: InitBody, onSuccess: (Any?) -> Unit, onError: (Any?) -> Unit) {
        // An open multimodal session is closed before the config is requested again. The random id
        // is a UUID with its four dashes removed, which leaves 32 characters. It only fills the
        // Session's first argument, because stopSession replaces session_id with the server's id.
        if (sessionIsCreated()) {
            val uuid = UUID.randomUUID().toString()
            val sessionId = uuid.replace("-", "")
            stopSession(Session(sessionId))
        }
        // The config request runs on IO, and both outcomes are delivered on Main. Success passes
        // the raw result of requestConfig. Failure passes a string that joins the fixed prefix to
        // the exception message.
        mCoroutineScope.launch {
            try {
                val suc = baseModel.requestConfig(body)
                withContext(Dispatchers.Main){
                    onSuccess.invoke(suc)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main){
                    onError.invoke("初始化失败:${e.message}")
                }
            }
        }
    }

    /**
     * 增量上报用户记忆信息
     * @param topic
     * @param content
     * @param type
     * @param onSuccess
     * @param onError
     */
    fun addMemory(topic: String, content: String, type: MemoryType, onSuccess: (Any?) -> Unit, onError: (Int, String?) -> Unit) {
        // The withContext(Dispatchers.IO) call stays on the same dispatcher the scope already
        // uses.
        mCoroutineScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val result = baseModel.addMemory(topic, content, type)
                    // If addMemory returns null, neither callback runs. The Result callbacks run
                    // on the IO thread, while the catch path below switches to Main first.
                    result?.onSuccess {
                        onSuccess.invoke(it)
                    }?.onFailure {
                        // A failure that is not an APIException is reported with code -1. A null
                        // message becomes "addMemory error".
                        onError.invoke((it as? APIException)?.code ?: -1, it.message ?: "addMemory error")
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        onError.invoke(-1, e.message ?: "addMemory error")
                    }
                }
            }
        }
    }

    /**
     * 编辑记忆
     * @param memoryId
     * @param topic
     * @param content
     * @param onSuccess
     * @param onError
     */
    fun editeMemory(memoryId: String, topic: String, content: String, onSuccess: () -> Unit, onError: (Int, String?) -> Unit) {
        // onSuccess runs on the IO thread right after editMemory returns. If onSuccess itself
        // throws, the catch reports that exception through onError.
        mCoroutineScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    baseModel.editMemory(memoryId, topic, content)
                    onSuccess.invoke()
                } catch (e: Exception) {
                    // An APIException keeps its own code. Any other exception is reported as -1.
                    // Both are delivered on Main.
                    if (e is APIException) {
                        withContext(Dispatchers.Main) {
                            onError.invoke(e.code, e.message ?: "editeMemory error")
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onError.invoke(-1, e.message ?: "editeMemory error")
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除记忆
     * @param memoryId
     * @param onSuccess
     * @param onError
     */
    fun deleteMemory(memoryId: String, onSuccess: () -> Unit, onError: (Int, String?) -> Unit) {
        // This uses the same success and error pattern as editeMemory. onSuccess runs on IO,
        // errors run on Main, and APIException codes are kept while other exceptions become -1.
        mCoroutineScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    baseModel.deleteMemory(memoryId)
                    onSuccess.invoke()
                } catch (e: Exception) {
                    if (e is APIException) {
                        withContext(Dispatchers.Main) {
                            onError.invoke(e.code, e.message ?: "deleteMemory error")
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onError.invoke(-1, e.message ?: "deleteMemory error")
                        }
                    }
                }
            }
        }
    }

    /**
     * 查询记忆
     * @param source 记忆分类
     * @param type 记忆类型
     * @param pageNum 页码
     * @param pageSize 每页条数
     * @param onSuccess
     * @param onError
     */
    fun fetchMemory(
        source: MemorySource?,
        type: MemoryType?,
        pageNum: Int? = 0,
        pageSize: Int? = 10,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        // pageNum and pageSize default to 0 and 10. A caller that passes null explicitly has that
        // null passed unchanged to baseModel.fetchMemory.
        mCoroutineScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val result = baseModel.fetchMemory(source, type, pageNum, pageSize)
                    // A null result calls no callback at all. A failed Result is reported on the
                    // IO thread; only thrown exceptions are reported on Main.
                    result?.onSuccess {
                        onSuccess.invoke(it)
                    }?.onFailure {
                        onError.invoke((it as? APIException)?.code ?: -1, it.message ?: "fetchMemory error")
                    }
                } catch (e: Exception) {
                    if (e is APIException) {
                        withContext(Dispatchers.Main) {
                            onError.invoke(e.code, e.message ?: "fetchMemory error")
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onError.invoke(-1, e.message ?: "fetchMemory error")
                        }
                    }
                }
            }
        }
    }

    /**
     * 增加翻译任务
     * @param body TaskBody
     * @param onBlock 结果回调
     */
    fun createTranTask(body: TaskBody, onBlock: (Any?) -> Unit) {
        // onBlock receives one of three things: the success value, null when the Result failed or
        // was null, or the exception message string when the call threw. Callers must tell these
        // apart by type. The callback runs on the IO thread.
        mCoroutineScope.launch {
            try {
                val result = baseModel.createTranTask(body)
                onBlock.invoke(result?.getOrNull())
            } catch (e: Exception) {
                onBlock.invoke(e.message)
            }
        }
    }

    /**
     * 查询任务结果
     * @param body TaskInfoBody
     * @param onBlock 结果回调
     */
    fun queryTranTask(body: TaskInfoBody, onBlock: (Any?) -> Unit) {
        // This uses the same three-way onBlock contract as createTranTask: the value, null, or the
        // exception message, all delivered on the IO thread.
        mCoroutineScope.launch {
            try {
                val result = baseModel.queryTranTask(body)
                onBlock.invoke(result?.getOrNull())
            } catch (e: Exception) {
                onBlock.invoke(e.message)
            }
        }
    }

    /**
     * This follows the createTranTask pattern, with baseModel.createTaskAfterWheel as the request.
     */
    fun createTaskAfterWheel(body: TaskBody, onBlock: (Any?) -> Unit) {
        mCoroutineScope.launch {
            try {
                val result = baseModel.createTaskAfterWheel(body)
                onBlock.invoke(result?.getOrNull())
            } catch (e: Exception) {
                onBlock.invoke(e.message)
            }
        }
    }

    /**
     * 查询会议纪要模版
     * @param onResult 结果回调
     */
    fun queryMeetingSummaryTemp(onResult: (Any?) -> Unit) {
        // The request is launched only when the meeting-summary flag is set. Otherwise the code
        // falls through to the notice below.
        val supportFun = AppManager.instance.keyResult.supportFun
        if (supportFun != null && supportFun.isSupportMeetingSummary) {
            mCoroutineScope.launch {
                try {
                    val result = baseModel.queryMeetingSummaryTemp()
                    onResult.invoke(result?.getOrNull())
                } catch (e: Exception) {
                    onResult.invoke(e.message)
                }
            }
            return
        }
        // On an unsupported device, the notice is logged and then handed to onResult synchronously
        // on the caller's thread before the method returns.
        SdkLog.log(3, "该设备不支持会议纪要，请与服务方确认设备是否入库", null)
        onResult.invoke("该设备不支持会议纪要，请与服务方确认设备是否入库")
    }

    /**
     * 查询会议纪要
     * @param body MeetingSummaryBody
     * @param onError 失败回调
     * @param onResult 结果回调
     */
    fun queryMeetingSummary(body: MeetingSummaryBody, onError: (Any?) -> Unit, onResult: (Any?) -> Unit) {
        // A success value goes to onResult. A failed Result or a thrown exception goes to onError,
        // with "queryMeetingSummary error" when the message is null. On an unsupported device, the
        // notice string goes to onResult, as in the other meeting-summary methods.
        val supportFun = AppManager.instance.keyResult.supportFun
        if (supportFun != null && supportFun.isSupportMeetingSummary) {
            mCoroutineScope.launch {
                try {
                    val result = baseModel.queryMeetingSummary(body)
                    result?.onSuccess {
                        onResult.invoke(it)
                    }?.onFailure {
                        onError.invoke(it.message ?: "queryMeetingSummary error")
                    }
                } catch (e: Exception) {
                    onError.invoke(e.message ?: "queryMeetingSummary error")
                }
            }
            return
        }
        SdkLog.log(3, "该设备不支持会议纪要，请与服务方确认设备是否入库", null)
        onResult.invoke("该设备不支持会议纪要，请与服务方确认设备是否入库")
    }

    /**
     * 根据文本获取会议纪要
     * @param text String
     * @param onResult 结果回调
     */
    fun queryMeetingSummaryByAi(text: String, onResult: (Any?) -> Unit) {
        // This is gated on the meeting-summary flag in the same way as queryMeetingSummaryTemp.
        // The text is passed to baseModel unchanged.
        val supportFun = AppManager.instance.keyResult.supportFun
        if (supportFun != null && supportFun.isSupportMeetingSummary) {
            mCoroutineScope.launch {
                try {
                    val result = baseModel.queryMeetingSummaryByAi(text)
                    onResult.invoke(result?.getOrNull())
                } catch (e: Exception) {
                    onResult.invoke(e.message)
                }
            }
            return
        }
        SdkLog.log(3, "该设备不支持会议纪要，请与服务方确认设备是否入库", null)
        onResult.invoke("该设备不支持会议纪要，请与服务方确认设备是否入库")
    }

    /**
     * 根据TaskId重新获取会议纪要
     * @param taskId String
     * @param onResult 结果回调
     */
    fun queryMeetingSummaryByTaksId(taskId: String, onResult: (Any?) -> Unit) {
        // This method has no support-flag check, unlike the three meeting-summary methods above
        // it.
        mCoroutineScope.launch {
            try {
                val result = baseModel.queryMeetingSummaryByTaksId(taskId)
                onResult.invoke(result?.getOrNull())
            } catch (e: Exception) {
                onResult.invoke(e.message)
            }
        }
    }

    /**
     * 图片识别
     * @param body RecognitionImageBody
     * @param languageCode String
     * @param onSuccess 结果回调
     */
    fun recognitionImage(body: RecognitionImageBody, languageCode: String, onSuccess: (Any?) -> Unit) {
        // onSuccess receives the Result value, null, or the exception message, on the IO thread.
        mCoroutineScope.launch {
            try {
                val result = baseModel.recognitionImage(body, languageCode)
                onSuccess.invoke(result?.getOrNull())
            } catch (e: Exception) {
                onSuccess.invoke(e.message)
            }
        }
    }

    /**
     * 图片识别V2
     * @param body RecognitionImageBody
     * @param onSuccess 结果回调
     */
    fun recognitionImageV2(body: RecognitionImageBody, onSuccess: (Any?) -> Unit) {
        // There is no try block here. If baseModel.recognitionImageV2 throws, the coroutine ends
        // without calling onSuccess, and the SupervisorJob keeps the scope alive.
        mCoroutineScope.launch {
            val result = baseModel.recognitionImageV2(body)
            onSuccess.invoke(result?.getOrNull())
        }
    }

    /**
     * 翻译图
     * @param body RecognitionImageBody
     * @param languageCode String
     * @param onSuccess 结果回调
     */
    fun translateImage(body: RecognitionImageBody, languageCode: String, onSuccess: (Any?) -> Unit) {
        mCoroutineScope.launch {
            try {
                val result = baseModel.translateImage(body, languageCode)
                // getOrDefault("") turns a failed Result into an empty string rather than null. A
                // thrown exception passes its message instead.
                onSuccess.invoke(result?.getOrDefault(""))
            } catch (e: Exception) {
                onSuccess.invoke(e.message)
            }
        }
    }

    /**
     * 音频合成（海外）
     * @param body Text2AudioSilkyBody
     * @param onByteResult 音频数据回调
     * @param onFinish 结束回调
     */
    fun text2AudioInternalOverseas(body: Text2AudioSilkyBody, onByteResult: (Any?) -> Unit, onFinish: (Any?) -> Unit) {
        mCoroutineScope.launch {
            // Both callbacks are handed to baseModel, which delivers the audio chunks through
            // onByteResult and the end of the stream through onFinish.
            baseModel.text2AudioInternalOverseas(body, onByteResult, onFinish)
        }
    }

    ///////////////////////////////////////////聊天对话////////////////////////////////////////////////////

    /**
     * 智能大模型
     * @param configCode String?
     * @param configModel SmartOptionModel?
     * @param map Map<String, String>?
     * @param block IAbaseSmart
     */
    fun createSession(
        configCode: String? = null,
        configModel: SmartOptionModel?,
        map: Map<String, String>? = null,
        block: IAbaseSmart
    ) {
        // The session opens only when the multimodal flag is set and a multimodal config exists.
        // Each rejection is reported through block.onFailure with code -1.
        val result = AppManager.instance.keyResult
        val supportFun = result.supportFun
        if (supportFun != null && supportFun.isSupportMutilModel) {
            if (result.multimodal == null) {
                SdkLog.log(3, "没有获取到多模态配置，请查看mac地址和渠道号是否正确。", null)
                block.onFailure(-1, "没有获取到多模态配置，请查看mac地址和渠道号是否正确.")
                return
            }
            val wsExpriceTime = result.wsExpriceTime
            // The cached ws path is reused only if wsExpriceTime is more than 8 hours ahead (8 *
            // 3600 * 1000 = 28,800,000 ms, which fits in Int). Otherwise, or with no expiry known,
            // a fresh path is fetched before the session is created.
            if (wsExpriceTime != null && wsExpriceTime.toLong() > System.currentTimeMillis() + 8 * 3600 * 1000) {
                // For example, an expiry 10 hours ahead reuses the cached path and creates the
                // session synchronously. An expiry 3 hours ahead goes through getDiviceSession
                // first.
                MultimodalSession.shared.createSession(configCode, configModel, map, block)
                return
            }
            mCoroutineScope.launch {
                // The fresh ws path is written into result.multimodal before createSession, so the
                // new session uses the renewed path. An error code and message from the fetch
                // reach block.onFailure unchanged.
                baseModel.getDiviceSession({ wsPath ->
                    result.multimodal?.multiModalWs = wsPath
                    MultimodalSession.shared.createSession(configCode, configModel, map, block)
                }, { errorCode, errorMsg ->
                    block.onFailure(errorCode, errorMsg)
                })
            }
            return
        }
        // This point is reached only when supportFun is missing or its multimodal flag is false.
        SdkLog.log(3, "该设备不支持多模态，请与服务方确认设备是否入库", null)
        block.onFailure(-1, "该设备不支持多模态，请与服务方确认设备是否入库")
    }

    //////////////////////////////////////////////聊天对话////////////////////////////////////////////////

    fun getSmartConfigModels(): List<SmartConfigModel>? {
        // Returns the cached config list from keyResult without making a request. The list may be
        // null.
        return AppManager.instance.keyResult.configCodeList
    }

    /**
     * 翻译任务
     * @param body TranslateBody
     * @param block 结果回调
     */
    fun translateOverseas(body: TranslateBody, block: (Any?) -> Unit) {
        // baseModel.translate receives the callback directly, so any result or error reaches block
        // only through baseModel.
        mCoroutineScope.launch {
            baseModel.translate(body, block)
        }
    }

    ////////////////////////////////////////////////////Speech System////////////////////////////////////////////////////////

    /**
     * 【外部调此方法，用于开始语音输入】
     * @param mode MGAudioInputMode
     */
    fun startSpeech(mode: MGAudioInputMode) {
        // VAD state is reset and any pending silenceJob is cancelled so the new utterance starts
        // clean. runCatching discards any failure from the reset.
        SdkLog.log(3, "外部调了startSpeech", null)
        val multimodal = MultimodalSession.shared
        SdkLog.log(3, "已经开始说话了", null)
        multimodal.silenceJob?.cancel()
        runCatching { multimodal.vad.reset() }
        // Manual mode marks speech as started at once. Continuous mode leaves speechStarted false
        // until the VAD branch of sendSpeechAudioData calls startSpeech.
        if (mode == MGAudioInputMode.MGAudioInputModeManual) {
            multimodal.speechStarted = true
        }
        multimodal.inputMode = mode
        // A new PCM log path is made for each start. Its file name embeds Date().toString().
        multimodal.logFilePath = FileUtil.createFile(FileUtil.rootDir(), "logs/sendWs" + Date() + ".pcm")
        multimodal.startSpeech()
    }

    /**
     * 要求侧立即回复（用户可通过此方法手动返回识别到的语音）
     *
     * @param session 当前会话
     */
    fun requestToRespond(session: Session) {
        // Nothing is sent until the server session exists. The request is only logged and ignored
        // before that point.
        val multimodal = MultimodalSession.shared
        if (!multimodal.sessionCreated) {
            SdkLog.log(3, "requestToRespond会话未创建，请等待会话创建（session.created）成功", null)
            return
        }
        // The logged string and the sent string are built separately from identical copies, so
        // they carry the same content. The frame goes through sendOrEnqueue as UTF-8 text.
        val command = JsonUtil.toJson(session.copy(type = "input_text.submit"))
        SdkLog.log(3, command, null)
        val sendCommand = JsonUtil.toJson(session.copy(type = "input_text.submit"))
        multimodal.sendOrEnqueue(FrameType.TEXT, sendCommand.toByteArray(Charsets.UTF_8))
    }

    /**
     * 关闭会话
     * @param session 当前会话
     */
    fun stopSession(session: Session) {
        SdkLog.log(3, "外部调了stopSession", null)
        val multimodal = MultimodalSession.shared
        if (!multimodal.sessionCreated) {
            SdkLog.log(3, "stopSession会话未创建，请等待会话创建（session.created）成功", null)
            return
        }
        // The flag is cleared first, so sendSpeechAudioData, requestToRespond and the multimodal
        // QA calls return early from now on. The buffered VAD audio is then dropped.
        multimodal.sessionCreated = false
        multimodal.speechBuffer.reset()
        // The server's session id replaces the caller's session_id, so the close command always
        // targets the server's current session.
        val command = JsonUtil.toJson(session.copy(session_id = multimodal.serverSessionId, type = "session.close"))
        SdkLog.log(3, "send stop command: $command", null)
        try {
            // A failure while sending the close command is only logged. The socket is still closed
            // below.
            multimodal.webSocket?.send(command)
        } catch (e: Exception) {
            SdkLog.log(3, "send stop command Exception:$e", null)
        }
        runCatching { multimodal.vad.reset() }
        SdkLog.log(3, "stopSession 停止对话了", null)
        try {
            // 1000 is the WebSocket normal-closure status. If close throws, cancel drops the
            // connection instead.
            multimodal.webSocket?.close(1000, "stopSession")
        } catch (e: Exception) {
            SdkLog.log(3, "stopSession close Exception:" + e.message, null)
            multimodal.webSocket?.cancel()
        }
        // The speech flag, the response state and the pending end and silence jobs are all reset.
        // A later session therefore starts without leftovers.
        multimodal.speechStarted = false
        multimodal.resetForNewResponse()
        multimodal.endSpeechJob?.cancel()
        multimodal.silenceJob?.cancel()
    }

    /**
     * This method and the music methods below delegate straight to QmusicHelper.get() and add no
     * state of their own.
     */
    fun checkQmusicIsConnect(): Boolean {
        return QmusicHelper.get().checkQmusicConnect()
    }

    @Throws(RemoteException::class)
    fun playMusicList(midList: ArrayList<String>, index: Int?, onResult: (Any?, Any?, Any?) -> Unit) {
        QmusicHelper.get().playMusicList(midList, index, onResult)
    }

    /**
     * 播放音乐
     * @param mid String
     * @param onResult 结果回调
     */
    @Throws(RemoteException::class)
    fun playMusic(mid: String, onResult: (Boolean, String?) -> Unit) {
        QmusicHelper.get().playMusic(mid, onResult)
    }

    /**
     * 暂停播放
     *
     */
    fun pauseMusic() {
        QmusicHelper.get().pauseMusic()
    }

    /**
     * 继续播放
     *
     */
    fun resumePlay() {
        QmusicHelper.get().resumePlay()
    }

    fun playPrevious() {
        QmusicHelper.get().playPrevious()
    }

    /**
     * 播放下一首
     *
     */
    fun playNext() {
        QmusicHelper.get().playNext()
    }

    /**
     * 停止播放
     *
     */
    fun stopMusic() {
        QmusicHelper.get().stopMusic()
    }

    @Throws(RemoteException::class)
    fun searchSong(keyword: String, isFirstPage: Boolean, onResult: (Any?) -> Unit) {
        QmusicHelper.get().searchSong(keyword, isFirstPage, onResult)
    }

    fun setQMusicListener(implements: IQMusicCallback) {
        QmusicHelper.get().setQMusicListener(implements)
    }

    fun qMusicSetup(context: Context, scheme: String) {
        // The context and scheme are stored in the helper through setContext. Setup therefore
        // means only handing these two values over.
        QmusicHelper.get().setContext(context, scheme)
    }

    fun bindQmusic(callback: (Boolean, Int?) -> Unit) {
        QmusicHelper.get().bindQmusic(callback)
    }

    fun unbindQMusic() {
        QmusicHelper.get().unbindQMusic()
    }

    fun qqMusicPlaybackState(onResult: (Any?, Any?, Any?, Any?) -> Unit) {
        QmusicHelper.get().qqMusicPlaybackState(onResult)
    }

    /**
     * 上报定位（定位信息当前不做处理）
     * @param lat Double
     * @param lon Double
     */
    fun updateLocation(lat: Double, lon: Double) {
        MultimodalSession.shared
    }

    /**
     * 向SDK发送音频流（自定义音频流时使用）
     *
     * @param bytes 音频数据
     * @param isFinish 是否结束
     */
    fun sendSpeechAudioData(bytes: ByteArray, isFinish: Boolean = false) {
        // This handles custom audio input. Each call buffers the bytes, optionally splits them
        // into VAD frames of chunkSize bytes, and flushes the buffered audio once speech has
        // started. isFinish then ends the utterance.
        val multimodal = MultimodalSession.shared
        val frameSize = multimodal.chunkSize
        val sendBuffer = multimodal.pendingAudio
        val vadBuffer = multimodal.speechBuffer
        // Audio sent before the session exists is dropped after a log line and is not buffered.
        if (!multimodal.sessionCreated) {
            SdkLog.log(3, "会话未创建，请等待会话创建（session.created）成功再发送音频", null)
            return
        }
        try {
            // The microphone flag is cleared because audio now comes from the caller rather than
            // the microphone reader.
            multimodal.microphoneRunning = false
            if (bytes.isNotEmpty()) {
                // 每个16位采样复制成两份，生成的数组后续未使用
                val sampleCount = bytes.size / 2
                val doubled = ByteArray(bytes.size * 2)
                for (i in 0 until sampleCount) {
                    val src = i * 2
                    val dst = i * 4
                    val srcEnd = src + 2
                    bytes.copyInto(doubled, dst, src, srcEnd)
                    bytes.copyInto(doubled, dst + 2, src, srcEnd)
                }
                // When saveOutputPcm is set, the incoming bytes are appended unchanged to the
                // session's log file. A null path is passed as "".
                if (AppManager.instance.saveOutputPcm) {
                    MultimodalSession.appendToFile(multimodal.logFilePath ?: "", bytes)
                }
                // With chunkSize 640, a buffer that holds 1,500 bytes yields two frames, or 1,280
                // bytes. The remaining 220 bytes wait for the next call.
                if (multimodal.needDeviceVad) {
                    vadBuffer.write(bytes)
                    while (vadBuffer.size() >= frameSize) {
                        val frame = vadBuffer.toByteArray().copyOf(frameSize)
                        val rest = vadBuffer.toByteArray().copyOfRange(frameSize, vadBuffer.size())
                        vadBuffer.reset()
                        vadBuffer.write(rest)
                        // Every frame ends up in sendBuffer. When processAudioFrame returns true,
                        // the start check below runs, and continue skips the second write.
                        if (multimodal.processAudioFrame(frame, multimodal.chunkSequence)) {
                            sendBuffer.write(frame)
                            // All three conditions must hold before speech starts automatically.
                            // Speech must not have started yet, the mode must be continuous, and
                            // more than 200 ms must have passed since sessionStartTime.
                            if (!multimodal.speechStarted
                                && multimodal.inputMode == MGAudioInputMode.MGAudioInputModeContinuous
                                && System.currentTimeMillis() - multimodal.sessionStartTime > 200L
                            ) {
                                // 只保留最近20帧的缓存音频
                                val keepSize = frameSize * 20
                                var buffered = sendBuffer.toByteArray()
                                sendBuffer.reset()
                                if (buffered.size >= keepSize) {
                                    // With a frameSize of 640, keepSize is 12,800. A 20,000-byte
                                    // buffer is cut to its last 12,800 bytes, and a 5,000-byte
                                    // buffer is kept whole.
                                    buffered = buffered.copyOfRange(buffered.size - keepSize, buffered.size)
                                }
                                sendBuffer.write(buffered)
                                // After startSpeech, the loop goes on framing any bytes that
                                // remain in vadBuffer.
                                multimodal.startSpeech()
                            }
                            continue
                        }
                        sendBuffer.write(frame)
                    }
                } else {
                    // Without device VAD, the bytes are buffered as they are, with no framing.
                    sendBuffer.write(bytes)
                }
                // Buffered audio is sent only after speech has started. Before that it keeps
                // accumulating, and only the VAD path above trims it.
                if (multimodal.speechStarted && sendBuffer.size() > 0) {
                    multimodal.sendCachedChunks()
                }
            }
            // Finishing works with or without audio in the call, so an empty final chunk also
            // ends the speech.
            if (isFinish) {
                // Any pending endSpeechJob is cancelled before endSpeech is called directly. This
                // happens even when bytes is empty.
                multimodal.endSpeechJob?.cancel()
                SdkLog.log(3, "finish call endSpeech", null)
                multimodal.endSpeech()
                if (multimodal.inputMode == MGAudioInputMode.MGAudioInputModeContinuous) {
                    val callback = multimodal.callback
                    if (callback != null) {
                        try {
                            // The time is given in microseconds, which is currentTimeMillis
                            // multiplied by 1000.
                            callback.onVADStateChanged(
                                MGVADState.MGVADStateSpeechEnd,
                                System.currentTimeMillis() * 1000
                            )
                        } catch (e: Exception) {
                            // A throwing callback is logged here and does not reach the outer
                            // catch.
                            SdkLog.log(
                                2,
                                "safeCallback [onVADStateChanged-SpeechEnd-finish] exception: " + e.message,
                                "IAbaseSmart Callback Exception"
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any other exception from buffering or sending is printed and logged, and nothing is
            // rethrown to the caller.
            e.printStackTrace()
            SdkLog.log(2, "kotlin.Unit", "sendSpeechAudioData Exception")
        }
    }

    /**
     * 使用麦克风作为数据来源开始会话
     */
    fun startSessionByMicrophone(onStart: () -> Unit, onClose: () -> Unit) {
        // Marks the microphone as the audio source and cancels any pending silenceJob before the
        // recording stream is created.
        val multimodal = MultimodalSession.shared
        SdkLog.log(3, "startByMicrophone 开始麦克风", null)
        multimodal.microphoneRunning = true
        multimodal.silenceJob?.cancel()
        // onEventChange registers onStart and onClose on the new stream. Its return value is what
        // gets stored.
        multimodal.microRecordStream = MicroRecordStream().onEventChange(onStart, onClose)
        if (multimodal.microRecordStream != null) {
            SdkLog.log(3, "数据来源麦克风", null)
            multimodal.speechStarted = true
            // readMicrophone runs on IO in the session's own scope, so this method returns at
            // once.
            multimodal.scope.launch(Dispatchers.IO) {
                multimodal.readMicrophone()
            }
        }
    }

    /**
     * 暂停麦克风会话
     */
    fun pauseSessionByMicrophone() {
        // Delegates to stopMicrophone on the shared session. The session itself stays open.
        MultimodalSession.shared.stopMicrophone()
    }

    ////////////////////////////////////同声传译- SDK////////////////////////////////////

    /**
     * 开始同声传译识别
     * @param body SimultaneousInterpretationStreamtrans
     * @param onResultAudioBytes 结果音频回调
     * @param onError 失败回调
     */
    fun startSimultaneousInterpretation(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (Any?, Any?, Any?, Any?) -> Unit,
        onError: (Any?) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _ -> },
        onMargarine: (Any?, Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _, _ -> }
    ) {
        // Starts streaming interpretation on the shared holder with all the callbacks.
        // startSimultaneousInterpretationOverseas makes exactly the same call.
        OverseasSpeechProvider.INSTANCE.startStreamInterpretation(body, onResultAudioBytes, onError, onSessionStarted, onSessionStopped, onNative, onMargarine)
    }

    /**
     * 写入同声传译方法音频流
     * @param data ByteArray 音频数据
     * @param finish Boolean 是否结束，true：结束，false：不结束
     */
    fun writeSimultaneousInterpretation(data: ByteArray, finish: Boolean = false) {
        val speech = OverseasSpeechProvider.INSTANCE
        // The byte counter grows by data.size even when translationAudioStream is null. finish
        // stops the stream after this last chunk has been written.
        speech.translationAudioStream?.write(data)
        speech.audioBytesSent += data.size.toLong()
        if (finish) {
            speech.stopStreamInterpretation()
        }
    }

    /**
     * 使用麦克风进行同声传译
     * @param body SimultaneousInterpretationStreamtrans
     * @param onResultAudioBytes 结果音频回调
     * @param onError 失败回调
     */
    fun startSimultaneousInterpretationByMicrophone(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (Any?, Any?, Any?, Any?) -> Unit,
        onError: (Any?) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _ -> },
        onMargarine: (Any?, Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _, _ -> }
    ) {
        val speech = OverseasSpeechProvider.INSTANCE
        val configEmpty = OverseasSpeech.hasNoOverseasConfig()
        SdkLog.log(3, "startSimultaneousInterpretationByMicrophone: status = $configEmpty", null)
        // With no overseas config, onError gets a fixed message and no recognizer is built.
        if (configEmpty) {
            onError.invoke("配置信息为空")
            return
        }
        val overseasConfig = AppManager.instance.keyResult.overseasConfig
        // fromSubscription takes the subscription key first and the region second, here ak and sn
        // from overseasConfig. Source and target languages are mapped with toLanguageCode.
        val config = SpeechTranslationConfig.fromSubscription(overseasConfig.ak, overseasConfig.sn)
        speech.translationConfig = config
        config.setSpeechRecognitionLanguage(OverseasSpeech.toLanguageCode(body.from))
        config.addTargetLanguage(OverseasSpeech.toLanguageCode(body.to))
        // The SDK's own log is written to a file under the root directory.
        val file = File(FileUtil.createFile(FileUtil.rootDir(), "app_logs/microsoft.log"))
        config.setProperty(PropertyId.Speech_LogFilename, file.absolutePath)
        try {
            // This recognizer reads the default microphone, not a push stream, so write calls do
            // not feed it.
            val audioConfig = AudioConfig.fromDefaultMicrophoneInput()
            // A cancelled workScope is replaced so that later launches on it are not ignored.
            if (!speech.workScope.isActive) {
                speech.workScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            }
            if (speech.audioPlayer == null) {
                speech.audioPlayer = AudioPlayer(speech.playerConfig)
            }
            val player = speech.audioPlayer
            if (player != null) {
                // Leftover audio from a previous run is cleared before new synthesized audio
                // arrives.
                player.buffer.clear()
            }
            val recognizer = TranslationRecognizer(config, audioConfig)
            // All listeners are attached before recognition starts, so no event is missed.
            recognizer.recognizing.addEventListener(TranslatingHandler(speech, onNative, body, onMargarine, 0))
            recognizer.canceled.addEventListener(RecognitionHandler(4, onError) as EventHandler<com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs>)
            recognizer.recognized.addEventListener(TranslatedHandler(speech, onNative, body, onMargarine, onResultAudioBytes) as EventHandler<com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs>)
            recognizer.synthesizing.addEventListener(SynthesizingHandler(speech, onResultAudioBytes, body) as EventHandler<com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs>)
            recognizer.sessionStarted.addEventListener(SessionStartedHandler(onSessionStarted, 1))
            recognizer.sessionStopped.addEventListener(SessionStoppedHandler(onSessionStopped, speech, 1))
            // The recognizer is stored so that stopSimultaneousInterpretationByMicrophone can stop
            // it later.
            speech.translationRecognizer = recognizer
            recognizer.startContinuousRecognitionAsync()
        } catch (e: Exception) {
            val message = e.message
            onError.invoke("发送错误信息:" + (message ?: ""))
            e.printStackTrace()
        }
    }

    /**
     * 停止同声传译
     */
    fun stopSimultaneousInterpretation() {
        OverseasSpeechProvider.INSTANCE.stopStreamInterpretation()
    }

    fun stopSimultaneousInterpretationByMicrophone() {
        SdkLog.log(3, "stopSimultaneousInterpretationByMicrophone", null)
        // Requests an asynchronous stop and does not wait for it. If no recognizer was stored,
        // nothing happens.
        OverseasSpeechProvider.INSTANCE.translationRecognizer?.stopContinuousRecognitionAsync()
    }

    ////////////////////////////////////同声传译- SDK////////////////////////////////////

    ////////////////////////////////////海外同声传译- SDK////////////////////////////////////

    /**
     * 开始海外同声传译识别
     * @param body SimultaneousInterpretationStreamtrans
     * @param onResultAudioBytes 结果音频回调
     * @param onError 失败回调
     */
    fun startSimultaneousInterpretationOverseas(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (Any?, Any?, Any?, Any?) -> Unit,
        onError: (Any?) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _ -> },
        onMargarine: (Any?, Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _, _ -> }
    ) {
        OverseasSpeechProvider.INSTANCE.startStreamInterpretation(body, onResultAudioBytes, onError, onSessionStarted, onSessionStopped, onNative, onMargarine)
    }

    /**
     * 使用海外同传任务
     * @param body SimultaneousInterpretationStreamtrans
     * @param onResultAudioBytes 结果音频回调
     * @param onError 失败回调
     * @param onSessionStarted 会话开始回调
     * @param onSessionStopped 会话结束回调
     * @param onNative 原文回调
     * @param onMargarine 译文回调
     * @param onFinish 任务结束回调
     * @return String 任务ID
     */
    fun startSimultaneosInterpretationOverseasTask(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (Any?, Any?, Any?, Any?) -> Unit,
        onError: (Any?) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _ -> },
        onMargarine: (Any?, Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _, _ -> },
        onFinish: () -> Unit
    ): String {
        // Only forwards to startSimultaneousInterpretationByMsSdk and returns the task id from it.
        return startSimultaneousInterpretationByMsSdk(body, onResultAudioBytes, onError, onSessionStarted, onSessionStopped, onNative, onMargarine, onFinish)
    }

    /**
     * 创建同传任务，未传qid时生成新的任务ID
     * @return String 任务ID
     */
    fun startSimultaneousInterpretationByMsSdk(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (Any?, Any?, Any?, Any?) -> Unit,
        onError: (Any?) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _ -> },
        onMargarine: (Any?, Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _, _ -> },
        onFinish: () -> Unit
    ): String {
        val manager = MsSdkTaskProvider.instance
        // A null or empty qid gets a new 32-character id, made from a UUID with its dashes
        // removed.
        var taskId: String = body.qid ?: ""
        if (taskId.isEmpty()) {
            val uuid = UUID.randomUUID().toString()
            taskId = uuid.replace("-", "")
        }
        val newTaskId = taskId
        // The completion lambda removes the task from the registry and then calls onFinish.
        val task = MsSdkTranslationTask(
            newTaskId, body, onResultAudioBytes, onNative, onMargarine, onSessionStarted,
            onSessionStopped, onError
        ) {
            manager.registry.tasks.remove(taskId)
            onFinish()
        }
        // The task is registered before recognition is launched, so writes by id can find it at
        // once.
        manager.registry.tasks[newTaskId] = task
        // StartRecognitionJob runs in the task's own scope. Stopping one task therefore leaves the
        // others running.
        task.scope.launch(block = StartRecognitionJob(task, null) as suspend CoroutineScope.() -> Unit)
        // The newest task becomes currentTask, which is the fallback for writes and stops without
        // a usable id.
        manager.currentTask = task
        return newTaskId
    }

    /**
     * 写入海外同声传译方法音频流
     * @param data ByteArray 音频数据
     * @param finish Boolean 是否结束，true：结束，false：不结束
     */
    fun writeSimultaneousInterpretationOverseas(data: ByteArray, finish: Boolean = false) {
        val speech = OverseasSpeechProvider.INSTANCE
        speech.translationAudioStream?.write(data)
        speech.audioBytesSent += data.size.toLong()
        if (finish) {
            speech.stopStreamInterpretation()
        }
    }

    /**
     * 写入海外同声传译任务音频流
     * @param data ByteArray
     * @param finish Boolean
     * @param taskId String?
     */
    fun writeSimultaneousInterpretationToTask(data: ByteArray, finish: Boolean = false, taskId: String?) {
        writeSimultaneousInterpretationByMsSdk(data, finish, taskId)
    }

    /**
     * 向同传任务写入音频流，taskId为空或未找到时写入当前任务
     */
    fun writeSimultaneousInterpretationByMsSdk(data: ByteArray, finish: Boolean = false, taskId: String?) {
        val manager = MsSdkTaskProvider.instance
        // A null id uses currentTask. An id that is not found, or whose entry is not a translation
        // task, also falls back to currentTask.
        val task: MsSdkTranslationTask? = if (taskId == null) {
            manager.currentTask
        } else {
            (manager.registry.tasks[taskId] as? MsSdkTranslationTask) ?: manager.currentTask
        }
        // A missing or stopped task makes the call do nothing, with no log line.
        if (task != null && !task.stopped) {
            SdkLog.log(3, "writeByMsSdk data Size: " + data.size + ", isFinish: " + finish + " taskId: " + task.taskId, null)
            try {
                task.audioStream?.write(data)
                // The counter grows only when write does not throw. finish still stops the task
                // after a failed write.
                task.totalAudioBytes += data.size.toLong()
            } catch (e: Exception) {
                SdkLog.log(3, "writeByMsSdk error: " + e.message, null)
            }
            if (finish) {
                task.stop()
            }
        }
    }

    /**
     * 停止海外同声传译
     */
    fun stopSimultaneousInterpretationOverseas() {
        OverseasSpeechProvider.INSTANCE.stopStreamInterpretation()
    }

    /**
     * 停止海外同声传译任务
     */
    fun stopSimultaneousInterpretationOverseasToTask(taskId: String?){
        stopSimultaneousInterpretationByMsSdk(taskId)
    }

    /**
     * 停止同传任务，taskId为空或未找到时停止当前任务
     */
    fun stopSimultaneousInterpretationByMsSdk(taskId: String?) {
        val manager = MsSdkTaskProvider.instance
        val registry = manager.registry
        val task: MsSdkTranslationTask? = if (taskId == null) {
            manager.currentTask
        } else {
            (registry.tasks[taskId] as? MsSdkTranslationTask) ?: manager.currentTask
        }
        // The task is resolved with the same rules as the write method, and then stopped.
        task?.stop()
        val removeId = task?.taskId ?: ""
        // stop's completion may have removed it already: the task itself is released then.
        val removed = registry.tasks.remove(removeId) ?: task
        if (removed != null) {
            // The task's usage is reported, and then its job is cancelled to end its coroutines.
            removed.reportUsage()
            removed.job.cancel()
        }
    }

    ////////////////////////////////////asr识别- SDK////////////////////////////////////
    @Throws(InterruptedException::class, ExecutionException::class)
    fun startInternalAsrOverseas(asrModel: AsrSilkyModel? = null, onResult: (Any?) -> Unit) {
        val speech = OverseasSpeechProvider.INSTANCE
        // For example, a null asrModel with an empty cached language uses "zh-CN". An asrModel
        // with an empty language also uses "zh-CN" and never consults the cache.
        var language = "zh-CN"
        if (asrModel != null) {
            if (asrModel.language.isNotEmpty()) {
                language = asrModel.language
            }
        } else {
            if (speech.cacheModel.language.isNotEmpty()) {
                language = speech.cacheModel.language
            }
        }
        // The language is chosen before this check. When the config is missing, onResult gets ""
        // and no recognizer is started.
        if (OverseasSpeech.hasNoOverseasConfig()) {
            onResult.invoke("")
            return
        }
        // The config, the byte counter and the session id are reset for each new recognition. The
        // session id is a dashless UUID.
        speech.speechConfig = OverseasSpeech.createSpeechConfig()
        speech.audioBytesSent = 0L
        speech.sessionId = UUID.randomUUID().toString().replace("-", "")
        val result = AppManager.instance.keyResult
        // The usage report is created under the new session id, and its trace id is kept on the
        // holder.
        speech.traceId = UsageReport.createReport(speech.sessionId ?: "", "ASR_Realtime", result, "", result.overseasConfig.ak)
        val speechConfig = speech.speechConfig!!
        speechConfig.setSpeechRecognitionLanguage(OverseasSpeech.toLanguageCode(language))
        // Audio for this recognizer comes only from this push stream, which
        // writeAsrInternalByBytesOverseas fills.
        val pushStream = AudioInputStream.createPushStream()
        speech.recognizerAudioStream = pushStream
        val audioConfig = AudioConfig.fromStreamInput(pushStream)
        val recognizer = SpeechRecognizer(speechConfig, audioConfig)
        // Each event gets a RecognitionHandler with its own integer code, and all of them share
        // onResult.
        recognizer.recognizing.addEventListener(RecognitionHandler(0, onResult) as EventHandler<com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs>)
        recognizer.canceled.addEventListener(RecognitionHandler(1, onResult) as EventHandler<com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs>)
        recognizer.recognized.addEventListener(RecognitionHandler(2, onResult) as EventHandler<com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs>)
        recognizer.sessionStopped.addEventListener(RecognitionHandler(3, onResult) as EventHandler<com.microsoft.cognitiveservices.speech.SessionEventArgs>)
        speech.speechRecognizer = recognizer
        // get() blocks the calling thread until recognition has started. That is why
        // InterruptedException and ExecutionException are declared.
        recognizer.startContinuousRecognitionAsync().get()
    }

    fun setInternalAsrOverseas(asrModel: AsrSilkyModel) {
        // The cached model is used only when startInternalAsrOverseas is called without an
        // asrModel.
        OverseasSpeechProvider.INSTANCE.cacheModel = asrModel
    }

    fun writeAsrInternalByBytesOverseas(bytes: ByteArray, isFinish: Boolean = false) {
        val speech = OverseasSpeechProvider.INSTANCE
        // Bytes are dropped when no overseas config exists. Otherwise they are counted, pushed,
        // and followed by a stop when isFinish is set.
        if (!OverseasSpeech.hasNoOverseasConfig()) {
            speech.audioBytesSent += bytes.size.toLong()
            speech.recognizerAudioStream?.write(bytes)
            if (isFinish) {
                speech.stopRecognition()
            }
        }
    }

    fun stopInternalAsrOverseas() {
        OverseasSpeechProvider.INSTANCE.stopRecognition()
    }

    ////////////////////////////////////海外同声传译- SDK////////////////////////////////////

    /**
     * 关闭麦克风
     * @param session Session
     */
    fun closeSpeech(session: Session) {
        SdkLog.log(3, "外部调了closeSpeech", null)
        // The call goes to the shared session's closeSpeech together with the caller's session.
        MultimodalSession.shared.closeSpeech(session)
    }

    ////////////////////////////////////////////////Speech System////////////////////////////////////////////////////////

    ////////////////////////////////////////////////开关日志////////////////////////////////////////////////////////

    /**
     * 用来设置是不是一定要连接设备的vad
     * @param enable Boolean
     */
    fun setNeedDeviceVad(enable: Boolean) {
        // This flag chooses the framing and VAD branch in sendSpeechAudioData.
        MultimodalSession.shared.needDeviceVad = enable
    }

    /**
     * 设置SDK连接VAD超时时毫秒
     * @param timeout Long
     */
    fun setVadTimeout(timeout: Long) {
        // toInt keeps the low 32 bits, so values above 2,147,483,647 wrap.
        // setSilenceTriggerDurationMs writes the same vadTimeout field, so whichever setter runs
        // last wins.
        MultimodalSession.shared.vadTimeout = timeout.toInt()
    }

    /**
     *
     * @param timeout Int
     */
    fun setSilenceTimeout(timeout: Int) {
        // The value is stored as seconds, unlike vadTimeout.
        MultimodalSession.shared.silenceTimeoutSeconds = timeout
    }

    /**
     * 设置静音时长（毫秒）
     * @param time Int
     */
    fun setSilenceTriggerDurationMs(time: Int) {
        // This writes the same field as setVadTimeout.
        MultimodalSession.shared.vadTimeout = time
    }

    /**
     * 开启SDK日志
     * @param isEnabled Boolean
     */
    fun setLogCatEnabled(isEnabled: Boolean) {
        // The flag is stored on AppManager.instance.
        AppManager.instance.logCatEnabled = isEnabled
    }

    /**
     * 原始录音（原始信号）音频生成本地文件
     * 多模态识别后音频生成本地文件
     * @param inputEnable Boolean
     * @param outputEnable Boolean
     */
    fun setNeedSavePcmFile(inputEnable: Boolean, outputEnable: Boolean) {
        val appManager = AppManager.instance
        // outputEnable is the flag that makes sendSpeechAudioData append incoming audio to the log
        // file.
        appManager.saveInputPcm = inputEnable
        appManager.saveOutputPcm = outputEnable
    }

    /**
     * 本地调试
     * @param isEnabled Boolean
     */
    fun setGPTDebugEnable(isEnabled: Boolean) {
        AppManager.instance.gptDebugEnabled = isEnabled
    }

    /**
     * 判断会话是否已经被创建
     * @return Boolean
     */
    fun sessionIsCreated(): Boolean {
        // initCore reads this flag to decide whether to close an open session first.
        return MultimodalSession.shared.sessionCreated
    }

    /**
     * 添加全局监听事件
     * @param event IPollingEvent
     */
    fun addPollingEvent(event: IPollingEvent) {
        // Duplicates are rejected by contains, which means by equals. A repeated add only writes a
        // log line.
        PollingEventManager.get().apply {
            if (!events.contains(event)) {
                events.add(event)
            } else {
                SdkLog.log(3, "addPollingEvent event is exists", null)
            }
        }
    }

    /**
     * 移除全局监听事件
     * @param event IPollingEvent
     */
    fun removePollingEvent(event: IPollingEvent) {
        // Removing an event that is not registered changes nothing.
        PollingEventManager.get().events.remove(event)
    }

    /**
     * AI聊天
     * @param body NetChatBody
     * @param call IResultCallback
     */
    fun chatWithBodyOverseasNew(body: NetChatBody, call: IResultCallback) {
        // The chat is gated on the AI flag. An unsupported device gets onFail with -1,
        // synchronously on the caller's thread.
        val supportFun = AppManager.instance.keyResult.supportFun
        if (supportFun != null && supportFun.isSupportAi) {
            mCoroutineScope.launch{
                baseModel.chatWithBodyOverseasNew(body, call)
            }
        } else {
            SdkLog.log(3, "该设备不支持AI，请与服务方确认设备是否入库", null)
            call.onFail(-1, "该设备不支持AI，请与服务方确认设备是否入库")
        }
    }

    /**
     * 多模态问答
     */
    fun startMultiQa(){
        val multimodal = MultimodalSession.shared
        if (!multimodal.sessionCreated) {
            SdkLog.log(3, "startMultiQa会话未创建，请等待会话创建（session.created）成功", null)
            return
        }
        // Each start command carries a new dashless event id. The logged string and the sent
        // string use the same id.
        val eventId = UUID.randomUUID().toString().replace("-", "")
        val command = JsonUtil.toJson(Session(eventId, type = "multimodal_qa_input.start"))
        SdkLog.log(3, command, null)
        val sendCommand = JsonUtil.toJson(Session(eventId, type = "multimodal_qa_input.start"))
        multimodal.sendOrEnqueue(FrameType.TEXT, sendCommand.toByteArray(Charsets.UTF_8))
    }

    /**
     * 多模态问答
     */
    fun endMultiQa(){
        val multimodal = MultimodalSession.shared
        if (!multimodal.sessionCreated) {
            SdkLog.log(3, "endMultiQa会话未创建，请等待会话创建（session.created）成功", null)
            return
        }
        val eventId = UUID.randomUUID().toString().replace("-", "")
        val command = JsonUtil.toJson(Session(eventId, type = "multimodal_qa_input.commit"))
        SdkLog.log(3, command, null)
        // The sent command gets a second random id, so the logged commit command shows a different
        // event id from the frame actually sent.
        val sendEventId = UUID.randomUUID().toString().replace("-", "")
        val sendCommand = JsonUtil.toJson(Session(sendEventId, type = "multimodal_qa_input.commit"))
        multimodal.sendOrEnqueue(FrameType.TEXT, sendCommand.toByteArray(Charsets.UTF_8))
    }

    /**
     * Holds the only instance. Its first access constructs EApiCore and so runs the upload-loop
     * init.
     */
    object Helper {
        val instance = EApiCore()
    }
}
