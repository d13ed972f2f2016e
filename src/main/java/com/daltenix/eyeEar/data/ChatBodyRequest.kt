package com.daltenix.eyeEar.data

/** A chat completion request. */
data class ChatBodyRequest(
    val content: String,
    val model: String = "doubao",
    @JvmField val qid: String,
    val deviceId: String?,
    val stream: Boolean = true,
    val max_tokens: Int = 2000,
    val enable_search: Boolean = false,
    val messages: List<Msg>,
    val history: Boolean = false,
    val max_history: Int = 256,
    val userId: String? = null,
)
