/*
 * Retrofit calls for image recognition and translation. The recognition calls take their full URL
 * on each call, translate sends a path joined to the base URL, and every call attaches a string
 * tag to its request.
 */
package network

import app.speech2.NetHelper
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.TranslateBody
import com.google.gson.JsonElement
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Tag
import retrofit2.http.Url

/** Image recognition and text translation of the backend (paths chosen here). */
interface ApiService {
    @Streaming
    @POST
    suspend fun recognizeImageStream(@Tag tag: String, @Url url: String, @Body body: RecognitionImageBody): ResponseBody?

    @POST
    suspend fun recognizeImage(@Tag tag: String, @Url url: String, @Body body: RecognitionImageBody): Response<JsonElement>?

    @POST("translate")
    suspend fun translate(@Tag tag: String, @Body body: TranslateBody): Response<JsonElement>?

    companion object {
        // Builds the helper's client first if the helper has no Retrofit yet.
        fun create(): ApiService {
            val helper = NetHelper.helperLazy
            if (helper.retrofit == null) helper.initClient()
            return helper.createService(ApiService::class)
        }
    }
}
