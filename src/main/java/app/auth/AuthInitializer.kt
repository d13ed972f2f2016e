/*
 * Runs device authorization against the server through ApiManager and saves the decoded key data
 * in KeyStore. initialize puts the caller's mac, channel and type into KeyStore, resets the API
 * manager and posts the init body. It then decodes the wrapped response into a KeyResult and saves
 * a copy that merges init values, stored values and Azure settings, taken from the result or
 * fetched separately. Results reach callers only through callbacks. refreshWsToken is a separate
 * request that passes its result to a callback and only logs failures.
 */
package app.auth

import app.codec.Decoder
import com.daltenix.eyeEar.utils.JsonUtils
import com.daltenix.eyeEar.utils.SdkLog as Logger
import app.network.ApiManager
import app.speech2.UploadRepository
import app.store.KeyStore
import com.daltenix.eyeEar.data.AzureConfigResult
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.OverseasConfigModel
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import com.daltenix.eyeEar.data.WrapResult
import java.util.Locale

class AuthInitializer {

    /**
     * 刷新长链接token
     * @param wsRefreshType 长链接token刷新的类型
     * @param callback 接收刷新结果
     */
    suspend fun refreshWsToken(
        wsRefreshType: Long,
        callback: (response: WSRefreshTokenResult) -> Unit
    ) {
        try {
            // A response of another type fails the cast, and the catch below handles it, so the
            // callback is not called.
            val response = ApiManager.instance
                .service().refreshWsToken(
                    "AK_SN",
                    mapOf("wsRefreshType" to wsRefreshType)
                ) as WSRefreshTokenResult
            callback(response)
        } catch (e: Exception) {
            // Failures are printed and logged only; the caller gets no callback in this case.
            e.printStackTrace()
            Logger.log(3, "kotlin.Unit", null)
        }
    }

    /**
     * 初始化
     * @param init 初始化的初始数据
     * @param success 成功时收到 oversea
     * @param error 失败时收到错误信息
     */
    suspend fun initialize(
        init: InitBody,
        success: (result: Any?) -> Unit,
        error: (result: Any?) -> Unit
    ) {
        try {
            Logger.log(3, "start init: ${JsonUtils.toJson(init)}", null)
            // Set before reset() and the init request, so both run after the key result already
            // holds this call's mac, channel and type.
            KeyStore.instance.keyResult =
                KeyResult(mac = init.mac, channel = init.channel, type = init.type)
            ApiManager.instance.reset()
            val response =
                ApiManager.instance.service().init(init) as WrapResult?
            val android = KeyStore.instance.load()
            // A null response skips every branch, so neither success nor error is called.
            response?.let { wrap ->
                val json = JsonUtils.toJson(wrap)
                // Serializes and re-parses the response; the same JSON text is reused in the error
                // message when code is not 0.
                val result = JsonUtils.fromJson(json, WrapResult::class.java) as WrapResult
                if (result.code == 0) {
                    val decodeData =
                        Decoder.decode(result.data ?: "")
                    if (decodeData.isNotEmpty()) {
                        val bean =
                            JsonUtils.fromJson(decodeData, KeyResult::class.java) as KeyResult
                        when {
                            // Either value missing selects this branch, e.g. azureApiKey "k" with
                            // azureArea "" still fetches the config.
                            bean.azureApiKey.isNullOrEmpty() || bean.azureArea.isNullOrEmpty() -> {
                                // Azure settings missing from the key result: ask the server for them
                                val overSeaResult = ApiManager.instance
                                    .service()
                                    .getAzureConfig(
                                        mapOf(
                                            "ak" to bean.overSeaAk,
                                            "sn" to bean.deviceId,
                                            "language" to Locale.getDefault().language
                                        )
                                    ) as AzureConfigResult?
                                Logger.log(3, "area = ${overSeaResult?.rows?.area}", null)
                                // If the config call returns null or has no rows, the saved
                                // OverseasConfigModel holds empty strings.
                                val config = overSeaResult?.rows
                                KeyStore.instance.save(
                                    bean.copy(
                                        deviceMac = init.mac,
                                        mac = android.mac,
                                        channel = android.channel,
                                        type = init.type,
                                        overseasConfigModel = OverseasConfigModel(
                                            config?.azureApiKey ?: "",
                                            config?.area ?: ""
                                        )
                                    )
                                )
                                // Passes oversea from the decoded bean, not from the copy just
                                // saved.
                                success(bean.oversea)
                            }

                            else -> {
                                KeyStore.instance.save(
                                    bean.copy(
                                        deviceMac = init.mac,
                                        mac = android.mac,
                                        channel = android.channel,
                                        type = init.type,
                                        overseasConfigModel = OverseasConfigModel(
                                            bean.azureApiKey ?: "",
                                            bean.azureArea ?: ""
                                        )
                                    )
                                )
                                success(bean.oversea)
                            }
                        }
                        Logger.log(3, "授权成功", null)
                        // Caught here so a failed registration, which runs after success was
                        // already called, never reaches the outer catch and never calls error.
                        try {
                            UploadRepository.instanceLazy.registerAccount(init.mac)
                        } catch (e: Exception) {
                            Logger.log(3, "注册失败", null)
                            e.printStackTrace()
                            e.printStackTrace()
                            Logger.log(3, "kotlin.Unit", null)
                        }
                    } else {
                        error("解码失败")
                    }
                } else {
                    val message = result.message ?: ""
                    // With a null or empty message, the error text falls back to the prefix plus
                    // the raw response JSON.
                    error(if (message.isEmpty()) "初始化失败, $json" else message)
                }
            }
        } catch (e: Exception) {
            // Catches failures from the requests, the decoding, the saving and the success
            // callback itself, and reports them through error.
            e.printStackTrace()
            e.printStackTrace()
            error("初始化失败: $e")
        }
    }

    companion object {
        /**
         * lazy in its default synchronized mode creates one shared instance on first access.
         */
        val instance: AuthInitializer by lazy { AuthInitializer() }
    }
}
