/*
 * Enum giving each of its two entries a lowercase string code.
 */
package com.daltenix.eyeEar.utils

enum class MagicLLMCode(val code: String) {
    MagicLLMCodeGlass("glass"),

    MagicLLMCodeToy("toy")
}
