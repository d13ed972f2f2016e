package app.speech2

import com.daltenix.eyeEar.data.TranslateBody
import com.telmeza.obtunesdk.service.provider.telmeza.internal.RequestFactory
import com.google.gson.JsonObject
import org.json.JSONArray
import speech.recognition.TranslateSegmentCallback
import com.daltenix.eyeEar.utils.SdkLog as HttpDiagnostics
import app.session.SessionInitializer

/**
 * 翻译工具
 */
class TranslateCoroutine(
    private val callback: TranslateSegmentCallback,
    private val body: TranslateBody
){

    /**
     * Every outcome goes through callback, except that any exception, including a failed key
     * lookup, ends the call without invoking it.
     */
    suspend fun translate() {
        try {
            val keyResult = try {
                SessionInitializer.getInstance().getKeyResult()
            } catch (e: Exception) {
                return
            }
            val key = keyResult.translateKey
            val supportFun = keyResult.supportFun
            // A translate key and simultaneous support are both required; otherwise the callback
            // gets a JSON object with an "error" field.
            if (key == null || supportFun?.isSupportSimultaneous != true) {
                val response = JsonObject().apply {
                    addProperty("error", "translate is not support")
                }.toString()
                callback.invoke(response)
                return
            }
            // Synchronous request; the body is converted to a String by the request's converter
            val response = RequestFactory.newRequest(
                "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&to=${body.to}"
            ) {
                // Drops any headers the factory set, so only the two subscription headers are
                // sent.
                headers.clear()
                headers["Ocp-Apim-Subscription-Key"] = keyResult.translateKey
                headers["Ocp-Apim-Subscription-Region"] = keyResult.supportFun?.region
            }.execute<String>()
            // Only the first entry of the response array and its first translation are read.
            val json = JSONArray(response).getJSONObject(0)

            val result = json.optJSONArray("translations")?.
            getJSONObject(0)?.optString("text")

            HttpDiagnostics.log(
                3, json.toString(), null
            )
            callback.invoke(result.toString())
        } catch (e: Exception) {
            return
        }
    }
}
