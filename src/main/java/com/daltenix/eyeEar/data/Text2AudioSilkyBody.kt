package com.daltenix.eyeEar.data

/** Text to speak, its tracking id, and the language to speak it in. */
data class Text2AudioSilkyBody @JvmOverloads constructor(
    val text: String,
    val tid: String? = null,
    val config: AsrSilkyModel? = null,
)
