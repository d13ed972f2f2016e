package com.daltenix.eyeEar.utils

/**
 * Declaration order matters: allCodes follows it, so it sets the order of the list built by
 * multimodalLanguages. Every code is language and region joined by a hyphen.
 */
enum class AILanguageCode(val code: String) {
    ZH_CN("zh-CN"),//中文普通话
    EN_US("en-US"),//英语
    FR_FR("fr-FR"),//法语
    DE_DE("de-DE"),//德语
    TH_TH("th-TH"),//泰语
    ES_ES("es-ES"),//西班牙语

    IT_IT("it-IT"),//意大利语
    RU_RU("ru-RU"),//俄罗斯语
    KO_KR("ko-KR"),//韩语
    VI_VN("vi-VN"),//越南语
    JA_JP("ja-JP"),//日语
    ID_ID("id-ID"),//印尼语

    MS_MY("ms-MY"),//马来西亚语
    FIL_PH("fil-PH"),//菲律宾
    AR_SA("ar-SA"),//阿拉伯语
    PT_BR("pt-BR"),//葡萄牙语
    HI_IN("hi-IN"),//印度语
    EL_GR("el-GR"),//希腊语

    CS_CZ("cs-CZ"),//捷克语
    RO_RO("ro-RO"),//罗马尼亚语
    PL_PL("pl-PL"), // 波兰语
    FA_IR("fa-IR"), // 波斯语
    TR_TR("tr-TR"), // 土耳其语
    SV_SE("sv-SE"), // 瑞典语

    NL_NL("nl-NL"); // 荷兰语

    companion object {
        // Codes of all entries, in declaration order
        fun allCodes(): List<String> = values().map { it.code }
    }
}
