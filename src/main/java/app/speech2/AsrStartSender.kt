/*
 * Walks the interpreter's cached payload list in order: an item without audio yields a START JSON
 * message carrying the stored azure ak and sn plus the cached model's language code, and any item
 * whose flag is set also yields a FINISH message.
 */
package app.speech2

import app.store.KeyStore
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.OverseasConfigModel

import org.json.JSONObject

internal class AsrStartSender(private val manager: SimultaneousInterpreter) {

    suspend fun run() {
        val payloads = manager.cacheLazy.value
        // Each item pairs an audio chunk (null for the session start) with a "last chunk" flag
        for (item in payloads) {
            val audio = item.first
            if (audio == null) {
                val asrConfig: AsrSilkyModel = manager.cacheModel
                val config: OverseasConfigModel = KeyStore.instance.keyResult.azureConfig
                JSONObject().apply {
                    put("type", "START")
                    put("data", JSONObject().apply {
                        put("ak", config.ak)
                        put("sn", config.sn)
                        put("language", SimultaneousInterpreter.toLanguageCode(asrConfig.language))
                    })
                }
            } else {
                // Any non-null audio must be a ByteArray; any other type makes this cast throw
                // ClassCastException.
                val bytes = audio as ByteArray
            }
            val isFinal = item.second
            // This check runs after the audio branch, so a single item can produce both its START
            // or audio handling and a FINISH.
            if (isFinal) {
                JSONObject().apply {
                    put("type", "FINISH")
                }.toString()
            }
        }
    }
}
