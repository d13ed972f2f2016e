/*
 * Holds the language to use for speech, which is zh-CN when none is given.
 */
package com.daltenix.eyeEar.data

data class AsrSilkyModel(val language: String = "zh-CN")
