package com.daltenix.eyeEar.data

/** Languages with a synthesis voice of their own. */
enum class Language(val fullCode: String, val voiceName: String) {
    CHINESE("zh-CN", "zh-CN-XiaoxiaoMultilingualNeural"),
    ENGLISH("en-GB", "en-GB-AdaMultilingualNeural"),
    FRENCH("fr-FR", "fr-FR-VivienneMultilingualNeural"),
    GERMAN("de-DE", "de-DE-SeraphinaMultilingualNeural"),
    SPANISH("es-MX", "es-MX-DaliaMultilingualNeural"),
    ITALIAN("it-IT", "it-IT-IsabellaMultilingualNeural");

    companion object {
        /** The language of a full code ("de-DE") or of its first part ("de"); null if none. */
        @JvmStatic
        fun of(code: String?): Language? {
            code ?: return null
            return entries.firstOrNull { it.fullCode.equals(code, true) }
                ?: entries.firstOrNull { it.fullCode.substringBefore('-').equals(code.substringBefore('-'), true) }
        }
    }
}
