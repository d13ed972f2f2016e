package com.daltenix.eyeEar.types

/**
 * @param type 功能类型：1-Ai 2-St 3-AiMusic 5-音频分析 6-图像分析
 */
sealed class FunctionType(val type: String) {
    /**
     * Codes are strings, and none uses "4".
     */
    object Ai : FunctionType("1")
    object St : FunctionType("2")
    object AiMusic : FunctionType("3")
    object AI_EAR : FunctionType("5")
    object AI_EYE : FunctionType("6")
}
