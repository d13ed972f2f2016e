/*
 * Holds the option set for a voice and chat session and turns it into a JSON string. The companion
 * generator builds a configured instance: it checks whether the stored websocket address points at
 * the overseas host, picks the chat, vllm and intent codes from that flag, and maps a locale
 * string such as "ja-JP" to an AILanguageCode. toJsonString then reads the fields, but pins both
 * audio formats to pcm. multiModalWs is mutable and set after construction, and it is left out of
 * the JSON.
 */
package com.daltenix.eyeEar.data

import app.store.KeyStore
import com.daltenix.eyeEar.utils.JsonUtils
import com.daltenix.eyeEar.utils.AILanguageCode
import com.daltenix.eyeEar.utils.MagicLLMCode

/**
 * Every field has a default except ext, which callers must pass. The defaults here differ from
 * what generator produces: language "zn-CH" and asr_type "aliyun" here, against a mapped code and
 * "microsoft" there.
 */
data class SmartOptionModel(
    @JvmField val language: String? = "zn-CH",
    @JvmField val input_audio_format: String? = "pcm",
    @JvmField val output_audio_format: String? = OutputAudioFormat.pcmRaw.type,
    @JvmField val asr_type: String? = "aliyun",
    @JvmField val enable_vad: Boolean? = true,
    @JvmField val max_sentence_silence: Int? = 600,
    @JvmField val tts_type: String? = "aliyun",
    @JvmField val voice: String? = "siyue",

    @JvmField val volume: Int? = 50,
    @JvmField val pitch_rate: Int? = 0,
    @JvmField val speech_rate: Int? = 0,
    @JvmField val enable_search: Boolean? = true,
    @JvmField val llm_chat_code: String? = "3",
    @JvmField val vllm_chat_code: String? = "4",
    @JvmField val enable_intent: Boolean? = true,
    @JvmField val intent_version: String? = "v4",
    @JvmField val intentConfigCode: String? = "basic_intent_config",

    val languageList: List<Map<String, SmartLanguageModel>> = emptyList(),

    val ext: SmartOptionExt?
) {
    /** The session socket's address, refreshed by EApiCore.createSession. */
    var multiModalWs: String? = null

    /**
     * Uses the field names as map keys and hands the map to JsonUtils.toJson. Both audio format
     * entries are written as OutputAudioFormat.pcm.type whatever the fields hold, and languageList
     * is not emitted. ext is serialized first, so it appears as a nested JSON string rather than
     * an object.
     */
    fun toJsonString(): String {
        return JsonUtils.toJson(
            mapOf(
                "language" to language,
                "input_audio_format" to OutputAudioFormat.pcm.type,
                "output_audio_format" to OutputAudioFormat.pcm.type,
                "asr_type" to asr_type,
                "enable_vad" to enable_vad,
                "max_sentence_silence" to max_sentence_silence,
                "tts_type" to tts_type,
                "voice" to voice,
                "volume" to volume,
                "pitch_rate" to pitch_rate,
                "speech_rate" to speech_rate,
                "enable_search" to enable_search,
                "llm_chat_code" to llm_chat_code,
                "vllm_chat_code" to vllm_chat_code,
                "enable_intent" to enable_intent,
                "intent_version" to intent_version,
                "intentConfigCode" to intentConfigCode,
                "ext" to JsonUtils.toJson(ext),
            )
        )
    }

    companion object {
        /**
         * Java-facing one-argument form that fixes voice to "siyue". Every other parameter keeps
         * the full generator's defaults: the Glass code, and 50 for volume, rate and pitch.
         */
        @JvmStatic
        fun generator(language: String?): SmartOptionModel {
            return generator(language, "siyue")
        }

        @JvmStatic
        fun generator(
            language: String? = "zh-CN",
            voice: String? = "zh-CN-XiaoxiaoMultilingualNeural",
            intentConfigCode: String? = "basic_intent_config",
            llmCode: MagicLLMCode? = MagicLLMCode.MagicLLMCodeGlass,
            ext: SmartOptionExt? = null,
            rate: Int = 50,
            pitchRate: Int = 50,
            volume: Int = 50
        ): SmartOptionModel {

            // The overseas deployment is recognised by its websocket host
            val isGlobal = KeyStore
                .run {
                    (instance.getKeyResult().wsUrl ?: "").contains(
                        "avatarbase.avatarsg.antdigital.com"
                    )
                }

            var llm_chat_code = "3"
            // The run block ends in an assignment, so it returns Unit and the elvis branch runs
            // only when llmCode or its code is null. In that case the code stays "3", or becomes
            // "32" when overseas.
            llmCode?.code?.run {
                // Toy gives "52" overseas and "5" otherwise, and Glass gives "32" or "3". The when
                // has no else, so every MagicLLMCode value must have a branch for this to compile.
                llm_chat_code = when (llmCode!!) {
                    MagicLLMCode.MagicLLMCodeToy -> {
                        if (isGlobal) {
                            "52"
                        } else {
                            "5"
                        }
                    }

                    MagicLLMCode.MagicLLMCodeGlass -> {
                        if (isGlobal) {
                            "32"
                        } else {
                            "3"
                        }
                    }
                }
            } ?: run {
                if (isGlobal) {
                    llm_chat_code = "32"
                }
            }

            // The vllm code and intent version follow the same flag: "100" and "v4-abroad"
            // overseas, "4" and "v4" otherwise.
            val vllm_chat_code = if (isGlobal) {
                "100"
            } else {
                "4"
            }

            var intent_version = "v4"
            if (isGlobal) {
                intent_version = "v4-abroad"
            }

            // Keeps only the text before the first hyphen, trimmed and lowercased, so " zh-CN"
            // gives "zh", "fil-PH" gives "fil" and "PT" gives "pt". A null or empty language
            // leaves this null, so code stays EN_US.
            val languageCode = language?.takeIf { it.isNotEmpty() }?.split("-")
                ?.get(0)
                ?.trim()
                ?.lowercase()

            var code = AILanguageCode.EN_US
            if (languageCode != null) {
                // Only the prefix is compared, so "en-GB" maps to EN_US and "pt-PT" to PT_BR.
                // "cn", "zh" and "zn" all map to ZH_CN.
                code = when (languageCode) {
                    "ar" -> {
                        AILanguageCode.AR_SA
                    }

                    "cn" -> {
                        AILanguageCode.ZH_CN
                    }

                    "cs" -> {
                        AILanguageCode.CS_CZ
                    }

                    "de" -> {
                        AILanguageCode.DE_DE
                    }

                    "el" -> {
                        AILanguageCode.EL_GR
                    }

                    "en" -> {
                        AILanguageCode.EN_US
                    }

                    "es" -> {
                        AILanguageCode.ES_ES
                    }

                    "fa" -> {
                        AILanguageCode.FA_IR
                    }

                    "fr" -> {
                        AILanguageCode.FR_FR
                    }

                    "hi" -> {
                        AILanguageCode.HI_IN
                    }

                    "id" -> {
                        AILanguageCode.ID_ID
                    }

                    "it" -> {
                        AILanguageCode.IT_IT
                    }

                    "ja" -> {
                        AILanguageCode.JA_JP
                    }

                    "ko" -> {
                        AILanguageCode.KO_KR
                    }

                    "ms" -> {
                        AILanguageCode.MS_MY
                    }

                    "nl" -> {
                        AILanguageCode.NL_NL
                    }

                    "pl" -> {
                        AILanguageCode.PL_PL
                    }

                    "pt" -> {
                        AILanguageCode.PT_BR
                    }

                    "ro" -> {
                        AILanguageCode.RO_RO
                    }

                    "ru" -> {
                        AILanguageCode.RU_RU
                    }

                    "sv" -> {
                        AILanguageCode.SV_SE
                    }

                    "th" -> {
                        AILanguageCode.TH_TH
                    }

                    "tr" -> {
                        AILanguageCode.TR_TR
                    }

                    "vi" -> {
                        AILanguageCode.VI_VN
                    }

                    "zh" -> {
                        AILanguageCode.ZH_CN
                    }

                    "zn" -> {
                        AILanguageCode.ZH_CN
                    }

                    "fil" -> {
                        AILanguageCode.FIL_PH
                    }

                    else -> {
                        AILanguageCode.EN_US
                    }
                }
            }
            // language is the mapped code's string, not the caller's input, and rate becomes
            // speech_rate. A null voice or intentConfigCode falls back to a fixed value.
            // Recognition and synthesis are both "microsoft", with a 2000 silence limit, and
            // languageList is always empty.
            return SmartOptionModel(
                language = code.code,
                input_audio_format = OutputAudioFormat.pcm.type,
                output_audio_format = OutputAudioFormat.pcm.type,
                asr_type = "microsoft",
                enable_vad = true,
                max_sentence_silence = 2000,
                tts_type = "microsoft",
                voice = voice ?: "zh-CN-XiaoxiaoMultilingualNeural",
                volume = volume,
                pitch_rate = pitchRate,
                speech_rate = rate,
                enable_search = true,
                llm_chat_code = llm_chat_code,
                vllm_chat_code = vllm_chat_code,
                enable_intent = true,
                intent_version = intent_version,
                intentConfigCode = intentConfigCode ?: "basic_intent_config",

                languageList = emptyList(),

                ext = ext,
            )
        }
    }
}
