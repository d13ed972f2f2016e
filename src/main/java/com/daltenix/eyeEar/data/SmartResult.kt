package com.daltenix.eyeEar.data

/** A text event received on the multimodal session socket. */
data class SmartResult(
    val type: String? = null,
    val session_id: String? = null,
    val event_id: String? = null,
    val response_id: String? = null,
    val text: String? = null,
    /** A JSON array of intents, as text. */
    val intent: String? = null,
)
