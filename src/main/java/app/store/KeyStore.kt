package app.store

import android.annotation.SuppressLint
import android.content.Context
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.StsUploadModel
import com.daltenix.eyeEar.utils.JsonUtils

/**
 * The one store of the device's config (KeyResult), the client's local upload config and the
 * SDK's switches. Kept in memory and, when the app context is known, in SharedPreferences.
 */
class KeyStore private constructor() {

    /** Keys and credentials the client keeps beside the server config. */
    data class LocalConfig(
        val mac: String? = null,
        val xdDeviceId: String? = null,
        val accessKey: String? = null,
        val refreshKey: String? = null,
        val stsUploadModel: StsUploadModel? = null,
        val stsUploadModelOverseas: StsUploadModel? = null,
    )

    @Volatile
    @get:JvmName("keyResult")
    var keyResult: KeyResult = KeyResult()
        set(value) {
            field = value
            prefs()?.edit()?.putString("keyResult", JsonUtils.toJson(value))?.apply()
        }

    @Volatile
    private var localConfig: LocalConfig? = null

    @JvmField @Volatile var logCatEnabled = false
    @JvmField @Volatile var saveInputPcm = false
    @JvmField @Volatile var saveOutputPcm = false
    @JvmField @Volatile var gptDebugEnabled = false
    /** Picks the test host where the code chooses between test and product hosts. */
    @JvmField @Volatile var testEnv = false

    /** Audio the session socket returns is saved only when output saving is on. */
    val saveAudioEnabled: Boolean get() = saveOutputPcm

    fun getKeyResult(): KeyResult = keyResult

    /** The stored config, or the one in memory when nothing was stored. */
    fun load(): KeyResult {
        val stored = prefs()?.getString("keyResult", null)
        return stored?.let { JsonUtils.fromJson(it, KeyResult::class.java) } ?: keyResult
    }

    fun save(result: KeyResult) {
        keyResult = result
    }

    fun updateKeyResult(result: KeyResult) {
        keyResult = result
    }

    fun readLocalConfig(): LocalConfig {
        localConfig?.let { return it }
        val stored = prefs()?.getString("localConfig", null)
        val config = stored?.let { JsonUtils.fromJson(it, LocalConfig::class.java) }
            ?: LocalConfig(mac = keyResult.mac, xdDeviceId = keyResult.deviceId)
        localConfig = config
        return config
    }

    fun saveLocalConfig(config: LocalConfig) {
        localConfig = config
        prefs()?.edit()?.putString("localConfig", JsonUtils.toJson(config))?.apply()
    }

    private fun prefs() = context?.getSharedPreferences("eyeear_key_store", Context.MODE_PRIVATE)

    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance: KeyStore by lazy { KeyStore() }

        @JvmStatic
        fun getInstance(): KeyStore = instance

        /** The application, as the running process knows it. */
        @JvmStatic
        val context: Context?
            @SuppressLint("PrivateApi")
            get() = try {
                Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null) as Context?
            } catch (e: Exception) {
                null
            }
    }
}
