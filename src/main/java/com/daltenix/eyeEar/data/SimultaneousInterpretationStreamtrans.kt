package com.daltenix.eyeEar.data

/** Languages of an interpretation run, and the task id to use (a new one when null). */
data class SimultaneousInterpretationStreamtrans @JvmOverloads constructor(
    val from: String,
    val to: String,
    val qid: String? = null,
)
