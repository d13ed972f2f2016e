package com.daltenix.eyeEar.data

/**
 * Every field defaults to null, so an empty instance is valid.
 */
data class SmartIntentParams(
    // 通用的 prompt 参数
    val prompt: String? = null
)
