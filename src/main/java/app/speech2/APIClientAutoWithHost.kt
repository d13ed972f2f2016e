package app.speech2

import app.auth2.AuthInterceptor
import app.auth2.AuthInterceptor2
import com.google.gson.Gson
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The backend host of a service client. */
class SpeechHost {
    /** The speech backend, at the base URL NetHelper uses. */
    class SpeechManager {
        val baseUrl: String get() = BackendUrl.base("https://api.service.example")
    }
}

/**
 * A Retrofit client of [_srv] on [_hostClass]'s host with the given timeouts (seconds) and the
 * backend's credential interceptors; [onHttpResponse] sees the built service once.
 */
abstract class APIClientAutoWithHost<T>(
    _srv: Class<T>,
    _hostClass: SpeechHost.SpeechManager,
    readTimeout: Long,
    writeTimeout: Long,
    connectionTimeout: Long,
) {
    val api: T by lazy {
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .addInterceptor(AuthInterceptor2())
            .addInterceptor(AuthInterceptor())
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(_hostClass.baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(_srv)
            .also { onHttpResponse(it) }
    }

    abstract fun onHttpResponse(api: T)
}
