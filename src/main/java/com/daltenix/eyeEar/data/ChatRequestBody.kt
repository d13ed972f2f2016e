package com.daltenix.eyeEar.data

class ChatRequestBody {
    /** The chat parameters of an overseas chat request. */
    data class Oversea(val content: String? = null, val messages: List<Msg>? = null)
}

/** One streamed piece of a chat answer. */
data class Delta(val content: String? = null)

/** One choice of a chat thread message. */
data class Content(val text: String? = null)
