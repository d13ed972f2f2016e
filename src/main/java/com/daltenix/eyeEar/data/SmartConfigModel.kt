package com.daltenix.eyeEar.data

/** One entry of the config codes the server offers the device. */
data class SmartConfigModel(val configCode: String? = null, val name: String? = null)
