/*
 * Wraps a Retrofit client for a memory backend and a tracking endpoint. initClient builds an
 * OkHttp client with two auth interceptors and a base URL, and every call goes through one lazily
 * created SpeechService. Each memory call builds its body from KeyStore tenant, device and
 * refresh-type values, awaits the suspend request, then calls onSuccess or onError. Success needs
 * both the HTTP status and the body's code field to be 200. initClient must run before the first
 * api access.
 */
package app.speech2

import app.api.SpeechService
import app.auth2.AuthInterceptor
import app.auth2.AuthInterceptor2
import com.daltenix.eyeEar.utils.JsonUtils
import com.daltenix.eyeEar.utils.printLog as log
import app.store.KeyStore
import com.daltenix.eyeEar.data.MemoryAddBody
import com.daltenix.eyeEar.data.MemoryDeleteBody
import com.daltenix.eyeEar.data.MemoryEditBody
import com.daltenix.eyeEar.data.MemoryFetchBody
import com.daltenix.eyeEar.data.MemoryFetchResponse
import com.daltenix.eyeEar.data.MemoryFetchResponseData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.TrackBody
import com.google.gson.Gson
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetHelper {

    /**
     * Stays null until initClient runs, and createService throws while it is null.
     */
    var retrofit: Retrofit? = null

    companion object {
        /**
         * Shared instance created on first access with the default synchronized lazy; callers
         * still have to call initClient on it.
         */
        val helperLazy by lazy {
            NetHelper()
        }
    }

    fun <T : Any> createService(classValue: KClass<T>): T {
        return (retrofit
            ?: throw Exception("NetHelper needs to be initialized")).create(classValue.java)
    }

    /**
     * Created without locking on the first api access. If retrofit is still null, the initializer
     * throws and is retried on the next access; once the service is created, it is kept.
     */
    private val apiLazy = lazy(LazyThreadSafetyMode.NONE) {
            createService(SpeechService::class)
    }

    val api
        get() = apiLazy.value
    suspend fun fetchMemory(
        source: MemorySource?,
        type: MemoryType?,
        pageNum: Int?,
        pageSize: Int?,
        onSuccess: ((MemoryFetchResponseData?) -> Unit),
        onError: ((String, Int) -> Unit)
    ) {
        // Missing KeyStore values become empty strings and refresh type 0. Null paging becomes
        // page 0 with size 10, so all-null arguments request page 0 of 10 with an empty type and
        // source.
        val request = MemoryFetchBody(
            tenantCode = KeyStore.instance.keyResult.tenantCode ?: "",
            deviceSn = KeyStore.instance.keyResult.devicceSN ?: "",
            type = type?.value?:"",
            refresType = (KeyStore.instance.keyResult
                .wsRefreshType ?: 0).toInt(),
            source = source?.value?:"",
            pageNum = pageNum?:0,
            pageSize = pageSize?:10
        )

        val result = api.fetch(request)
        // A null result is reported as a network failure with code -1 and a fixed message.
        if (result == null) {
            onError("网络请求异常", -1)
            return
        }

        // A non-200 HTTP status passes the raw reason phrase and status to onError, for example
        // code 500. Otherwise the body's own code decides.
        if (result.raw().code == 200) {
            // Round-trips the body through JSON so it can be read as MemoryFetchResponse.
            val kt = JsonUtils.fromJson(
                JsonUtils.toJson(result.body()),
                MemoryFetchResponse::class.java
            )
            if (kt.code == 200) {
                onSuccess(kt.data)
            } else {
                onError(kt.message, kt.code)
            }
        } else {
            onError(result.raw().message, result.raw().code)
        }
    }

    suspend fun deleteMemory(
        memoryId: String,
        onSuccess: (() -> Unit),
        onError: ((String, Int) -> Unit)
    ) {
        val request = MemoryDeleteBody(
            tenantCode = KeyStore.instance.keyResult.tenantCode ?: "",
            refresType = (KeyStore.instance.keyResult
                .wsRefreshType ?: 0).toInt(),
            deviceSn = KeyStore.instance.keyResult.devicceSN ?: "",
            memoryId = memoryId
        )
        val result = api.delete(request)
        if (result == null) {
            onError("网络请求异常", -1)
            return
        }

        if (result.raw().code == 200) {
            val json = JsonUtils.toJson(result.body())
            val obj = JSONObject(json)
            // optInt gives 0 when code is absent, so such a body goes to onError with code 0.
            val code = obj.optInt("code")
            if (code == 200) {
                onSuccess()
            } else {
                val message = obj.optString("message")
                val code = obj.optInt("code")
                onError(message, code)
            }
        } else {
            onError(result.raw().message, result.raw().code)
        }
    }

    suspend fun addMemory(
        content: String,
        sourceText: String,
        type: MemoryType,
        onSuccess: ((String) -> Unit),
        onError: ((String, Int) -> Unit)
    ) {
        // "key:value" lines of the source text become the vector map
        val vectorMap = sourceText.lineSequence()
            .map { it.split(":") }
            .filter { it.size == 2 }
            .map { Pair(it[0], it[1]) }
            .toMap()
        // Arguments are positional and must follow MemoryAddBody's parameter order. For example,
        // sourceText "a:1\nb:2:3\nc" yields only a→1, because b splits into three parts and c into
        // one; with duplicate keys, the last value wins.
        val request = MemoryAddBody(
            KeyStore.instance.keyResult.tenantCode ?: "",
            KeyStore.instance.keyResult.devicceSN ?: "",
            type.value,
            MemorySource.MemorySourcePage.value,
            content,
            (KeyStore.instance.keyResult
                .wsRefreshType ?: 0).toInt(),
            KeyStore.instance.keyResult.mac ?: "",
            sourceText,
            vectorMap.ifEmpty {
                // When no line is a usable key:value pair, the whole content maps to the whole
                // source text, so the map is never sent empty.
                mapOf(Pair(content, sourceText))
            }
        )
        val result = api.add(request)
        if (result == null) {
            onError("网络请求异常", -1)
            return
        }

        if (result.raw().code == 200) {
            val json = JsonUtils.toJson(result.body())
            val obj = JSONObject(json)
            val code = obj.optInt("code")
            if (code == 200) {
                // optString returns an empty string when data has no memoryId; null comes only
                // when data is missing or not an object.
                val memoryId = obj.optJSONObject("data")?.optString("memoryId")
                memoryId.apply {
                    if (this == null) {
                        onError("memoryId 解析异常，请联系管理员", -1)
                    } else {
                        onSuccess(this)
                    }
                }
            } else {
                val message = obj.optString("message")
                val code = obj.optInt("code")
                onError(message, code)
            }
        } else {
            onError(result.raw().message, result.raw().code)
        }
    }

    suspend fun editMemory(
        memoryId: String,
        content: String,
        sourceText: String,
        onSuccess: (() -> Unit),
        onError: ((String, Int) -> Unit)
    ) {
        // "key:value" lines of the source text become the vector map
        val vectorMap = sourceText.lineSequence()
            .map { it.split(":") }
            .filter { it.size == 2 }
            .map { Pair(it[0], it[1]) }
            .toMap()
        // Positional again: here the vector map precedes sourceText, the reverse of MemoryAddBody.
        val request = MemoryEditBody(
            KeyStore.instance.keyResult.tenantCode ?: "",
            KeyStore.instance.keyResult.devicceSN ?: "",
            memoryId,
            (KeyStore.instance.keyResult
                .wsRefreshType ?: 0).toInt(),
            content,
            vectorMap.ifEmpty {
                mapOf(Pair(content, sourceText))
            },
            sourceText
        )
        val result = api.edit(request)
        if (result == null) {
            onError("网络请求异常", -1)
            return
        }

        if (result.raw().code == 200) {
            val json = JsonUtils.toJson(result.body())
            val obj = JSONObject(json)
            val code = obj.optInt("code")
            if (code == 200) {
                onSuccess()
            } else {
                val message = obj.optString("message")
                val code = obj.optInt("code")
                onError(message, code)
            }
        } else {
            onError(result.raw().message, result.raw().code)
        }
    }

    /**
     * Takes no callbacks and only logs the response text at level 3; a null result logs the text
     * null.
     */
    suspend fun reportTracking(body: List<TrackBody>) {
        val result = api.reportTracking(body)
        log(3, "埋点结果:${result?.body()?.string()}", null)
    }

    fun initClient() {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE

        // Interceptors run in the order added, so AuthInterceptor2 precedes AuthInterceptor and
        // logging runs last. The proxy setting skips any system proxy, and each timeout is ten
        // minutes.
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .addInterceptor(AuthInterceptor2())
            .addInterceptor(AuthInterceptor())
            .addInterceptor(logging)
            .connectTimeout(10, TimeUnit.MINUTES)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)
            .build()

        val builder = Retrofit.Builder()
        // testEnv must be set before initClient, because it picks the host handed to
        // BackendUrl.base.
        builder.baseUrl(
            BackendUrl.base(if (KeyStore.instance.testEnv) {
                "http://test-api.service.example"
            } else {
                "https://api.service.example"
            })
        )
        builder.client(client)
        builder.addConverterFactory(GsonConverterFactory.create(Gson()))
        retrofit = builder.build()
    }

}
