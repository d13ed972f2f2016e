/*
 * Turns language codes into other forms: it builds a list of language entries from AILanguageCode,
 * expands bare short codes into language-region codes, and maps codes to Chinese display names.
 * multimodalLanguages calls codeToChinese to fill each entry's "name", while shortToLong stands
 * alone. The functions share no state. shortToLong and codeToChinese both return "" for null and
 * return their input unchanged when no table row matches, so callers cannot tell an unknown code
 * from a converted one by type.
 */
package com.daltenix.eyeEar.utils

import java.util.Locale

/**
 * Returns one map per AILanguageCode entry, in declaration order, with the keys "code",
 * "voiceList" and "name"; the list has as many items as the enum has entries.
 */
fun multimodalLanguages(): List<Map<String, Any>> {
    val languageCodes = AILanguageCode.allCodes()

    val filteredLanguageArray = mutableListOf<Map<String, Any>>()
    for (code in languageCodes) {
        // Every entry gets the same six-voice list, whatever its code; only "code" and "name"
        // differ between maps.
        val filteredLanguage = mapOf(
            "code" to code,
            "voiceList" to listOf("zh-CN-XiaoxiaoMultilingualNeural",
                "en-GB-AdaMultilingualNeural",
    "fr-FR-VivienneMultilingualNeural",
                "de-DE-SeraphinaMultilingualNeural",
                "es-MX-DaliaMultilingualNeural",
                "it-IT-IsabellaMultilingualNeural"
            ),
            "name" to codeToChinese(code),
        )
        // Maps are appended in the loop's order, so callers can rely on the list matching the
        // enum's declaration order.
        filteredLanguageArray.add(filteredLanguage)
    }

    return filteredLanguageArray
}

/**
 * Expands a short code such as "en" to a language-region code such as "en-US"; null gives "".
 */
fun shortToLong(shortCode: String?): String {
    shortCode ?: return ""
    // The "cht", "zh" and "cn" checks ignore case, so "CHT" also gives "zh-HK" and "CN" gives
    // "zh-CN".
    if (shortCode.lowercase(Locale.ROOT) == "cht") {
        return "zh-HK"
    }
    if (shortCode.lowercase(Locale.ROOT) == "zh" || shortCode.lowercase(Locale.ROOT) == "cn") {
        return "zh-CN"
    }
    // Unlike the checks above, this table is case-sensitive: "fr" becomes "fr-FR", but "FR"
    // matches no branch and falls through. Both "jy" and "ka" give "ka-GE", and "fil" is the only
    // three-letter key.
    when (shortCode) {
        "af" -> return "af-ZA"
        "am" -> return "am-ET"
        "ar" -> return "ar-SA"
        "as" -> return "as-IN"
        "az" -> return "az-AZ"
        "bg" -> return "bg-BG"
        "bn" -> return "bn-IN"
        "bs" -> return "bs-BA"
        "ca" -> return "ca-ES"
        "cs" -> return "cs-CZ"
        "cy" -> return "cy-GB"
        "da" -> return "da-DK"
        "de" -> return "de-DE"
        "el" -> return "el-GR"
        "en" -> return "en-US"
        "es" -> return "es-ES"
        "et" -> return "et-EE"
        "eu" -> return "eu-ES"
        "fa" -> return "fa-IR"
        "fi" -> return "fi-FI"
        "fr" -> return "fr-FR"
        "ga" -> return "ga-IE"
        "gl" -> return "gl-ES"
        "gu" -> return "gu-IN"
        "he" -> return "he-IL"
        "hi" -> return "hi-IN"
        "hr" -> return "hr-HR"
        "hu" -> return "hu-HU"
        "hy" -> return "hy-AM"
        "id" -> return "id-ID"
        "is" -> return "is-IS"
        "it" -> return "it-IT"
        "ja" -> return "ja-JP"
        "jv" -> return "jv-ID"
        "jy" -> return "ka-GE"
        "ka" -> return "ka-GE"
        "kk" -> return "kk-KZ"
        "km" -> return "km-KH"
        "kn" -> return "kn-IN"
        "ko" -> return "ko-KR"
        "lo" -> return "lo-LA"
        "lt" -> return "lt-LT"
        "lv" -> return "lv-LV"
        "mk" -> return "mk-MK"
        "ml" -> return "ml-IN"
        "mn" -> return "mn-MN"
        "mr" -> return "mr-IN"
        "ms" -> return "ms-MY"
        "mt" -> return "mt-MT"
        "my" -> return "my-MM"
        "nb" -> return "nb-NO"
        "ne" -> return "ne-NP"
        "nl" -> return "nl-NL"
        "or" -> return "or-IN"
        "pa" -> return "pa-IN"
        "pl" -> return "pl-PL"
        "ps" -> return "ps-AF"
        "pt" -> return "pt-PT"
        "ro" -> return "ro-RO"
        "ru" -> return "ru-RU"
        "si" -> return "si-LK"
        "sk" -> return "sk-SK"
        "sl" -> return "sl-SI"
        "so" -> return "so-SO"
        "sq" -> return "sq-AL"
        "sr" -> return "sr-RS"
        "sv" -> return "sv-SE"
        "sw" -> return "sw-KE"
        "ta" -> return "ta-IN"
        "te" -> return "te-IN"
        "th" -> return "th-TH"
        "tr" -> return "tr-TR"
        "uk" -> return "uk-UA"
        "ur" -> return "ur-IN"
        "uz" -> return "uz-UZ"
        "vi" -> return "vi-VN"
        "zu" -> return "zu-ZA"
        "fil" -> return "fil-PH"
    }
    // Anything unmatched, including codes that are already long such as "en-US", is returned
    // exactly as passed in.
    return shortCode  // 如果找不到，返回原始值
}

/**
 * Maps a code, short or with a region, to its Chinese display name; null gives "".
 */
fun codeToChinese(code: String?): String {
    if(code == null) {
        return ""
    }
    // The whole code is lowercased and searched, so "zh-HK", "ZH-TW" or a longer string containing
    // either gets the traditional-Chinese name before any prefix lookup; "zh-CN" does not match
    // here and reaches the table as "zh".
    if (code.lowercase(Locale.ROOT).contains("zh-hk") || code.lowercase(Locale.ROOT).contains("zh-TW".lowercase(Locale.ROOT))) {
        return "中文繁体"
    } else {
        // Only the part before the first hyphen is kept and lowercased, e.g. "pt-BR" becomes "pt"
        // and "EN-us" becomes "en". A code without a hyphen is used as given, so "EN" misses every
        // lowercase key.
        val shortCode = if (code.contains("-")) code.split("-").first().lowercase(Locale.ROOT) else code
        when (shortCode) {
            "af" -> return "南非荷兰语"
            "am" -> return "阿姆哈拉语"
            "ar" -> return "阿拉伯语"
            "as" -> return "阿萨姆语"
            "az" -> return "阿塞拜疆语"
            "bg" -> return "保加利亚语"
            "bn" -> return "孟加拉语"
            "bs" -> return "波斯尼亚语"
            "ca" -> return "加泰罗尼亚语"
            "cs" -> return "捷克语"
            "cy" -> return "威尔士语"
            "da" -> return "丹麦语"
            "de" -> return "德语"
            "el" -> return "希腊语"
            "en" -> return "英语"
            "es" -> return "西班牙语"
            "et" -> return "爱沙尼亚语"
            "eu" -> return "巴斯克语"
            "fa" -> return "波斯语"
            "fi" -> return "芬兰语"
            "fr" -> return "法语"
            "ga" -> return "爱尔兰语"
            "gl" -> return "加利西亚语"
            "gu" -> return "古吉拉特语"
            "he" -> return "希伯来语"
            "hi" -> return "印地语"
            "hr" -> return "克罗地亚语"
            "hu" -> return "匈牙利语"
            "hy" -> return "亚美尼亚语"
            "id" -> return "印度尼西亚语"
            "is" -> return "冰岛语"
            "it" -> return "意大利语"
            "ja" -> return "日语"
            "jv" -> return "爪哇语"
            "ka" -> return "格鲁吉亚语"
            "kk" -> return "哈萨克语"
            "km" -> return "高棉语"
            "kn" -> return "卡纳达语"
            "ko" -> return "韩语"
            "lo" -> return "老挝语"
            "lt" -> return "立陶宛语"
            "lv" -> return "拉脱维亚语"
            "mk" -> return "马其顿语"
            "ml" -> return "马拉雅拉姆语"
            "mn" -> return "蒙古语"
            "mr" -> return "马拉地语"
            "ms" -> return "马来语"
            "mt" -> return "马耳他语"
            "my" -> return "缅甸语"
            "nb" -> return "书面挪威语"
            "ne" -> return "尼泊尔语"
            "nl" -> return "荷兰语"
            "or" -> return "奥里亚语"
            "pa" -> return "旁遮普语"
            "pl" -> return "波兰语"
            "ps" -> return "普什图语"
            "pt" -> return "葡萄牙语"
            "ro" -> return "罗马尼亚语"
            "ru" -> return "俄语"
            "si" -> return "僧伽罗语"
            "sk" -> return "斯洛伐克语"
            "sl" -> return "斯洛文尼亚语"
            "so" -> return "索马里语"
            "sq" -> return "阿尔巴尼亚语"
            "sr" -> return "塞尔维亚语"
            "sv" -> return "瑞典语"
            "sw" -> return "斯瓦希里语"
            "ta" -> return "泰米尔语"
            "te" -> return "泰卢固语"
            "th" -> return "泰语"
            "tr" -> return "土耳其语"
            "uk" -> return "乌克兰语"
            "ur" -> return "乌尔都语"
            "uz" -> return "乌兹别克语"
            "vi" -> return "越南语"
            "zh" -> return "中文"
            "zu" -> return "祖鲁语"
            "fil" -> return "菲律宾语"
        }
    }
    // Unmatched codes come back with their original casing and region, e.g. "xx-YY" stays "xx-YY".
    return code  // 如果找不到，返回原始值
}
