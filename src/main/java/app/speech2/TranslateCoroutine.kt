/*
 * Translates one piece of text through an HTTP translation endpoint and reports the outcome as a
 * string to a TranslateSegmentCallback. The class is itself a suspend function of CoroutineScope,
 * so an instance can be passed wherever such a block is expected, and invoke simply runs
 * translate. translate first reads the key result from the key store and rejects the request when
 * there is no translate key or simultaneous support is not enabled. Otherwise it makes a blocking
 * POST with the subscription key and region and extracts the first translation from the reply.
 */
package app.speech2

import com.daltenix.eyeEar.data.TranslateBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.google.gson.JsonObject
import org.json.JSONArray
import speech.recognition.TranslateSegmentCallback
import com.daltenix.eyeEar.utils.SdkLog as HttpDiagnostics
import app.store.KeyStore as SessionInitializer

/**
 * 翻译工具
 */
class TranslateCoroutine @JvmOverloads constructor(
    private val callback: TranslateSegmentCallback,
    private val body: TranslateBody,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>? = null,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = translate()


    /**
     * Every outcome goes through callback; any failure, including a failed key lookup, gives
     * a JSON object with an "error" field. Cancellation is passed on to the caller.
     */
    suspend fun translate() {
        try {
            val keyResult = try {
                SessionInitializer.getInstance().getKeyResult()
            } catch (e: Exception) {
                // A catch on Exception also catches CancellationException, so this check rethrows
                // it instead of reporting it as an error; the check at the outer catch does the
                // same.
                if (e is kotlinx.coroutines.CancellationException) throw e
                callback.invoke(JsonObject().apply {
                    addProperty("error", e.message ?: e.toString())
                }.toString())
                return
            }
            val key = keyResult.translateKey
            val supportFun = keyResult.supportFun
            // For example, a null supportFun makes isSupportSimultaneous null, which is not true,
            // so the request is rejected.
            if (key == null || supportFun?.isSupportSimultaneous != true) {
                val response = JsonObject().apply {
                    addProperty("error", "translate is not support")
                }.toString()
                callback.invoke(response)
                return
            }
            // Synchronous request; the answer body is read as a String
            val response = OkHttpClient().newCall(Request.Builder().url(BackendUrl.rewrite(
                "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&to=${body.to}"
            ))
                // Only the two subscription headers are sent.
                .header("Ocp-Apim-Subscription-Key", key)
                .header("Ocp-Apim-Subscription-Region", keyResult.supportFun?.region ?: "")
                .post(JSONArray().put(org.json.JSONObject().put("Text", body.text)).toString()
                    .toRequestBody("application/json".toMediaType()))
                .build()).execute().use { it.body?.string() }
            // The request sends a one-element array of the form {"Text": ...}, so the reply's
            // first element belongs to that text; a body that is not a JSON array throws here and
            // is reported by the outer catch.
            val json = JSONArray(response).getJSONObject(0)

            val result = json.optJSONArray("translations")?.
            getJSONObject(0)?.optString("text")

            HttpDiagnostics.log(
                3, json.toString(), null
            )
            // On success the callback receives plain translated text, not JSON; a reply without a
            // translations array gives an empty string.
            callback.invoke(result ?: "")
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            callback.invoke(JsonObject().apply {
                addProperty("error", e.message ?: e.toString())
            }.toString())
            return
        }
    }
}
