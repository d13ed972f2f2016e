/*
 * Holds a type string and its prompt parameters; both fields default to null.
 */
package com.daltenix.eyeEar.data

data class SmartIntentResult(
    val type: String? = null,
    val params: SmartIntentParams? = null
)
