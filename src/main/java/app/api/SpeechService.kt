/*
 * Retrofit suspend calls to the backend. The memory calls default their @Tag to "Hoinnet", so
 * callers may omit it, and return Response<JsonElement>, leaving status checks and JSON reading to
 * the caller. reportTracking sends the whole list as one JSON body. uploadToOss and fetchContent
 * take an absolute URL through @Url, which replaces the base URL. uploadToOss sends each
 * credential as its own multipart form field, next to the file part.
 */
package app.api

import com.daltenix.eyeEar.data.MemoryAddBody
import com.daltenix.eyeEar.data.MemoryDeleteBody
import com.daltenix.eyeEar.data.MemoryEditBody
import com.daltenix.eyeEar.data.MemoryFetchBody
import com.daltenix.eyeEar.data.TrackBody
import com.daltenix.eyeEar.data.TranTaskBody
import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Tag
import retrofit2.http.Url

/** The backend's memory, tracking, upload and transcription-task calls (paths chosen here). */
interface SpeechService {
    @POST("memory/fetch")
    suspend fun fetch(@Body body: MemoryFetchBody, @Tag tag: String = "Hoinnet"): Response<JsonElement>?

    @POST("memory/add")
    suspend fun add(@Body body: MemoryAddBody, @Tag tag: String = "Hoinnet"): Response<JsonElement>?

    @POST("memory/edit")
    suspend fun edit(@Body body: MemoryEditBody, @Tag tag: String = "Hoinnet"): Response<JsonElement>?

    @POST("memory/delete")
    suspend fun delete(@Body body: MemoryDeleteBody, @Tag tag: String = "Hoinnet"): Response<JsonElement>?

    @POST("tracking/report")
    suspend fun reportTracking(@Body body: List<TrackBody>): Response<ResponseBody>?

    /** Form upload to the object store's host, as its upload policy asks. */
    @Multipart
    @POST
    suspend fun uploadToOss(
        @Url host: String,
        @Part("key") key: RequestBody,
        @Part("policy") policy: RequestBody,
        @Part("OSSAccessKeyId") accessKeyId: RequestBody,
        @Part("signature") signature: RequestBody,
        @Part("success_action_status") successActionStatus: RequestBody,
        @Part file: MultipartBody.Part,
    ): Response<ResponseBody>

    /**
     * submitTranTask wraps the raw body in a Response, so the caller checks the status.
     * getTranTaskInfo returns only the body, so Retrofit throws HttpException on a non-2xx status.
     */
    @POST("task/submit")
    suspend fun submitTranTask(@Body body: TranTaskBody, @Tag tag: String): Response<ResponseBody>?

    @POST("task/info")
    suspend fun getTranTaskInfo(@Body body: TranTaskBody, @Tag tag: String): ResponseBody?

    @GET
    suspend fun fetchContent(@Url url: String): ResponseBody
}
