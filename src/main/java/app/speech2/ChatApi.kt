package app.speech2

import android.content.Context
import app.auth2.AuthInterceptor
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.NetChatBodyResult
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.internal.cache.DiskLruCache
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/** The backend's overseas chat call (path chosen here). */
interface ChatService {
    @POST("chat/overseas")
    suspend fun chatWithBodyOverseasNew(@Body body: NetChatBody): NetChatBodyResult?
}

/** The chat client, on the host and client the chat provider (ServiceFactory kind 9) set up. */
class ChatApi {
    suspend fun chatWithBodyOverseasNew(body: NetChatBody): NetChatBodyResult? =
        Retrofit.Builder()
            .baseUrl(host.trimEnd('/') + "/")
            .client(client ?: OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(ChatService::class.java)
            .chatWithBodyOverseasNew(body)

    companion object {
        @JvmField var context: Context? = null
        @JvmField var host: String = ""
        @JvmField var client: OkHttpClient? = null
        @JvmField var cache: DiskLruCache? = null
        @JvmField var tag: String? = null
        /** Adds the backend credentials to tagged requests; one instance for every client. */
        @JvmField val INTERCEPTOR: Interceptor = AuthInterceptor()
    }
}
