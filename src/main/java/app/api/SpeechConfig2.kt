/*
 * Retrofit suspend calls resolved against the client's base URL. Each call takes a String through
 * @Tag, which Retrofit attaches to the OkHttp request and does not send. Nullable results let a
 * call complete with no body.
 */
package app.api

import com.daltenix.eyeEar.data.RegisterBody
import com.daltenix.eyeEar.data.RegisterResult
import com.daltenix.eyeEar.data.StsUploadResult
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag

/** The backend's upload-credential and account calls (paths chosen here). */
interface SpeechConfig2 {
    /**
     * Sends no request body and differs from getStsOverseas only in path.
     */
    @POST("oss/sts")
    suspend fun getSts(@Tag tag: String): StsUploadResult?

    @POST("oss/stsOverseas")
    suspend fun getStsOverseas(@Tag tag: String): StsUploadResult?

    @POST("device/register")
    suspend fun register(@Tag tag: String, @Body body: RegisterBody): RegisterResult?
}
