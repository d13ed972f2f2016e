/*
 * Pairs a nullable voice and name; neither has a default, so both must be passed.
 */
package com.daltenix.eyeEar.data

data class SmartLanguageModel(
    val voice: String?,
    val name: String?
)
