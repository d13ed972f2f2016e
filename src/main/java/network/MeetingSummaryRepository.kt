/*
 * Wraps the meeting summary endpoints in one process-wide repository. The Retrofit service is
 * built lazily on the first call, from the shared helper, and each method forwards to it. Two
 * methods do more: templates reads the whole body into a string, and chat reads the streamed body
 * line by line.
 */
package network

import app.speech2.NetHelper
import app.speech2.StreamLineHandler
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MeetingSummaryResult
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

/** Meeting summaries and the chat they are made with (paths chosen here). */
interface MeetingSummaryApi {
    @POST("meeting/summary")
    suspend fun createMeetingSummary(@Body body: MeetingSummaryBody): MeetingSummaryResult?

    @GET("meeting/summary/result")
    suspend fun getMeetingSummary(@Query("id") id: String): MeetingSummary?

    @GET("meeting/templates")
    suspend fun templates(): ResponseBody

    /**
     * Streaming keeps the chat answer unbuffered, so its lines can be handed on while they arrive.
     */
    @Streaming
    @POST("chat/completions")
    suspend fun chat(@Body body: ChatBodyRequest): ResponseBody?
}

class MeetingSummaryRepository private constructor() {
    private val api: MeetingSummaryApi by lazy {
        val helper = NetHelper.helperLazy
        if (helper.retrofit == null) helper.initClient()
        helper.createService(MeetingSummaryApi::class)
    }

    suspend fun createMeetingSummary(body: MeetingSummaryBody): MeetingSummaryResult? = api.createMeetingSummary(body)

    suspend fun getMeetingSummary(id: String): MeetingSummary? = api.getMeetingSummary(id)

    /**
     * string() reads the whole body into memory and closes it.
     */
    suspend fun templates(): String = api.templates().string()

    /** Streams the chat answer; each piece goes to [onResult]. */
    suspend fun chat(body: ChatBodyRequest, onResult: (String) -> Unit) {
        // A null body returns without calling onResult; use closes the reader even if a line
        // handler throws.
        api.chat(body)?.byteStream()?.bufferedReader()?.use { it.forEachLine(StreamLineHandler(onResult, null, 1)) }
    }

    companion object {
        private val repository by lazy { MeetingSummaryRepository() }

        fun getInstance(): MeetingSummaryRepository = repository
    }
}
