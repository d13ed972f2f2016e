package app.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag

/** Token refresh and app-key login, called from inside the interceptor (paths chosen here). */
interface AuthSyncApi {
    @POST("auth/refresh")
    fun refresh(@Tag tag: String, @Body body: Map<String, @JvmSuppressWildcards String?>): Call<ResponseBody>

    @POST("auth/login")
    fun login(@Body body: Map<String, @JvmSuppressWildcards String?>): Call<ResponseBody>
}
