package com.daltenix.eyeEar.data

/**
 * The device's server config (the decoded answer of init) plus the keys the client stores beside
 * it. Fields are those the callers read and write.
 */
data class KeyResult(
    val mac: String? = null,
    val channel: String? = null,
    val type: String? = null,
    val deviceMac: String? = null,
    val deviceId: String? = null,
    val devicceSN: String? = null,
    val functionType: String? = null,
    val extHmData: String? = null,
    val oversea: Int? = null,
    val overSeaAk: String? = null,
    val azureApiKey: String? = null,
    val azureArea: String? = null,
    val overseasConfigModel: OverseasConfigModel = OverseasConfigModel(),
    val supportFun: SupportFun? = null,
    val multimodal: SmartOptionModel? = null,
    val wsExpriceTime: Long? = null,
    val wsUrl: String? = null,
    val wsToken: String? = null,
    val wsRefreshType: Long? = null,
    val tenantCode: String? = null,
    val configCode: String? = null,
    val configCodeList: List<SmartConfigModel>? = null,
    val translateKey: String? = null,
    val qqMusic: QMusicConfig? = null,
    val accessToken: String? = null,
    val userAccessKey: String? = null,
    val userRefreshKey: String? = null,
    val apiRefreshKey: String? = null,
    val ttsAppKey: String? = null,
    val ttsAppSecret: String? = null,
    val uSpace: Int? = null,
    val xprompt: String? = null,
) {
    /** The Azure key and area, stored by AuthInitializer as overseasConfigModel. */
    val overseasConfig: OverseasConfigModel get() = overseasConfigModel

    /** Java callers read the Azure key and area under this name. */
    val azureConfig: OverseasConfigModel get() = overseasConfigModel
}

/** Feature flags of the device's config. */
data class SupportFun(
    val isSupportMutilModel: Boolean = false,
    val isSupportMeetingSummary: Boolean = false,
    val isSupportAi: Boolean = false,
    val isSupportSimultaneous: Boolean = false,
    val region: String? = null,
)
