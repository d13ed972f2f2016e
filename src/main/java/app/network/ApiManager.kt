/*
 * Declares the backend's device calls as a Retrofit interface, plus one lazily built ApiManager.
 * ApiManager creates the service on NetHelper's client the first time it is asked for, and again
 * whenever reset runs.
 */
package app.network

import app.speech2.NetHelper
import com.daltenix.eyeEar.data.AzureConfigResult
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import com.daltenix.eyeEar.data.WrapResult
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag

/** The device calls of the backend (paths chosen here). */
interface DeviceApi {
    @POST("device/init")
    suspend fun init(@Body body: InitBody): WrapResult?

    @POST("device/wsToken/refresh")
    suspend fun refreshWsToken(@Tag tag: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): WSRefreshTokenResult

    @POST("device/azureConfig")
    suspend fun getAzureConfig(@Body body: Map<String, @JvmSuppressWildcards Any?>): AzureConfigResult?
}

/** Hands out the device API over NetHelper's client; reset() rebuilds the client. */
class ApiManager private constructor() {
    /**
     * Volatile, so a service that reset stores on one thread is seen by service() on other
     * threads.
     */
    @Volatile
    private var service: DeviceApi? = null

    fun reset() {
        NetHelper.helperLazy.initClient()
        service = NetHelper.helperLazy.createService(DeviceApi::class)
    }

    /**
     * The first call finds no service and builds one through reset before returning it.
     */
    fun service(): DeviceApi = service ?: run {
        reset()
        service!!
    }

    companion object {
        /**
         * Kotlin's lazy defaults to synchronized mode, so only one ApiManager is ever built.
         */
        val instance: ApiManager by lazy { ApiManager() }
    }
}
