/*
 * Wraps callback-style network functions as suspend functions. Each call keeps a local holder,
 * passes lambdas that fill it with a success or an APIException failure, and reads the holder when
 * the called function returns. A holder still empty at that point gives null; for requestConfig it
 * gives an exception with code -1. Streaming calls collect their pieces in a list and join them
 * with newlines. The session refresh stores the new token before reporting the socket address.
 */
package com.daltenix.eyeEar.apis

import app.auth.AuthInitializer
import app.speech2.ChatApi
import app.speech2.ServiceFactory
import app.speech2.NetHelper
import app.store.KeyStore
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.daltenix.eyeEar.utils.JsonUtils
import kotlinx.coroutines.coroutineScope

/**
 * EApiCore's network calls: each one runs the top-level function of apis/ that does the work and
 * turns its callbacks into a result (or, for edit and delete, an APIException on failure).
 */
internal object BaseModel {

    /**
     * Errors here carry only a message, so they get code -1. getOrThrow rethrows the APIException,
     * and if no callback ran before initCore returned, the caller gets the "no answer" failure.
     */
    suspend fun requestConfig(body: InitBody): Int {
        var result: Result<Int>? = null
        initCore(body, { result = Result.failure(APIException(-1, it)) }, { result = Result.success(it) })
        return (result ?: Result.failure(APIException(-1, "no answer"))).getOrThrow()
    }

    suspend fun addMemory(topic: String, content: String, type: MemoryType): Result<String>? {
        var result: Result<String>? = null
        // This error lambda receives the message first and then the code, the reverse order of the
        // edit and delete callbacks.
        NetHelper.helperLazy.addMemory(topic, content, type, { result = Result.success(it) }) { message, code ->
            result = Result.failure(APIException(code, message))
        }
        return result
    }

    suspend fun editMemory(memoryId: String, topic: String, content: String) {
        var error: APIException? = null
        // Success needs no action. A failure recorded during the call is thrown after it, so a
        // call whose callbacks never run counts as success.
        editeMemory(memoryId, topic, content, {}) { code, message -> error = APIException(code, message) }
        error?.let { throw it }
    }

    suspend fun deleteMemory(memoryId: String) {
        var error: APIException? = null
        deleteMemory(memoryId, {}) { code, message -> error = APIException(code, message) }
        error?.let { throw it }
    }

    suspend fun fetchMemory(source: MemorySource?, type: MemoryType?, pageNum: Int?, pageSize: Int?): Result<List<MemoryData>>? {
        var result: Result<List<MemoryData>>? = null
        // A null list from the server becomes an empty one, so a success never holds null.
        fetchMemory(source, type, pageNum, pageSize, { result = Result.success(it.orEmpty()) }) { code, message ->
            result = Result.failure(APIException(code, message))
        }
        return result
    }

    suspend fun createTranTask(body: TaskBody): Result<String>? {
        var result: Result<String>? = null
        // No error callback is passed, so the result is either a success or null when no answer
        // came.
        createTranTask(body) { result = Result.success(it) }
        return result
    }

    /** A transcription task whose completion reaches the polling listeners. */
    suspend fun createTaskAfterWheel(body: TaskBody): Result<String>? = createTranTask(body)

    suspend fun queryTranTask(body: TaskInfoBody): Result<String>? {
        var result: Result<String>? = null
        // A null answer leaves the result null rather than making it a failure.
        queryTranTask(body) { result = it?.let { Result.success(it) } }
        return result
    }

    suspend fun queryMeetingSummaryTemp(): Result<String>? {
        var result: Result<String>? = null
        queryMeetingSummaryTemp { result = Result.success(it) }
        return result
    }

    suspend fun queryMeetingSummary(body: MeetingSummaryBody): Result<String>? {
        var result: Result<String>? = null
        // Failures carry only a message, so they get code -1.
        queryMeetingSummary(body, { result = Result.success(it) }) { result = Result.failure(APIException(-1, it)) }
        return result
    }

    /** The streamed answer's pieces, one per line. */
    suspend fun queryMeetingSummaryByAi(text: String): Result<String>? {
        // Pieces are added as they arrive. With none, the result is a success holding the empty
        // string.
        val pieces = mutableListOf<String>()
        queryMeetingSummaryByAi(text) { pieces.add(it) }
        return Result.success(pieces.joinToString("\n"))
    }

    suspend fun queryMeetingSummaryByTaksId(taskId: String): Result<String>? {
        var result: Result<String>? = null
        queryMeetingSummaryByTaksId(taskId) { result = Result.success(it) }
        return result
    }

    suspend fun recognitionImage(body: RecognitionImageBody, languageCode: String): Result<String>? {
        var result: Result<String>? = null
        recognitionImage(languageCode, body) { result = Result.success(it) }
        return result
    }

    suspend fun recognitionImageV2(body: RecognitionImageBody): Result<String>? {
        val pieces = mutableListOf<String>()
        recognitionImageV2(body) { pieces.add(it) }
        return Result.success(pieces.joinToString("\n"))
    }

    suspend fun translateImage(body: RecognitionImageBody, languageCode: String): Result<String>? {
        val pieces = mutableListOf<String>()
        // The task returns a block that runs inside a new coroutine scope, so this call waits for
        // any children it launches before joining the pieces.
        coroutineScope { translateImageTask(body, languageCode) { pieces.add(it) }.invoke(this) }
        return Result.success(pieces.joinToString("\n"))
    }

    suspend fun text2AudioInternalOverseas(body: Text2AudioSilkyBody, onByteResult: (Any?) -> Unit, onFinish: (Any?) -> Unit) {
        coroutineScope { text2AudioInternalOverseasTask(body, onByteResult, onFinish).invoke(this) }
    }

    suspend fun translate(body: TranslateBody, block: (Any?) -> Unit) {
        coroutineScope { translateOverseasTask(body, block).invoke(this) }
    }

    /**
     * Refreshes the session token; the new token and expiry go into the key store, and [onResult]
     * gets the session socket's address.
     */
    suspend fun getDiviceSession(onResult: (String) -> Unit, onError: (Int, String) -> Unit) {
        val store = KeyStore.instance
        var answered = false
        // An unset refresh type is sent as 0.
        AuthInitializer.instance.refreshWsToken(store.keyResult.wsRefreshType ?: 0L) { response ->
            answered = true
            val data = response.data
            // A nonzero code or a missing token counts as failure and leaves the stored keys
            // unchanged.
            if (response.code != 0 || data?.wsToken == null) {
                onError(response.code, response.message ?: "")
                return@refreshWsToken
            }
            // Only the token and its expiry change; the copy keeps every other stored key.
            val keyResult = store.keyResult.copy(wsToken = data.wsToken, wsExpriceTime = data.wsExpriceTime)
            store.updateKeyResult(keyResult)
            // The multimodal socket address is preferred over wsUrl, and with neither the empty
            // string is passed.
            onResult(keyResult.multimodal?.multiModalWs ?: keyResult.wsUrl ?: "")
        }
        // If the refresh callback has not run by the time refreshWsToken returns, the caller gets
        // code -1.
        if (!answered) onError(-1, "refresh session failed")
    }

    suspend fun chatWithBodyOverseasNew(body: NetChatBody, call: IResultCallback) {
        try {
            val result = (ServiceFactory.CHAT_API.invoke() as ChatApi).chatWithBodyOverseasNew(body)
            // Code 0 sends the whole response as JSON. Any other code fails, and a null response
            // fails with -1.
            if (result?.code == 0) call.onSuccess(JsonUtils.toJson(result)) else call.onFail(result?.code ?: -1, result?.message)
        } catch (e: Exception) {
            // Any exception from the call becomes a failure with code -1 instead of propagating.
            call.onFail(-1, e.message)
        }
    }
}

internal val baseModel = BaseModel
