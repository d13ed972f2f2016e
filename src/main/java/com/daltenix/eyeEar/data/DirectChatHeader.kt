/*
 * Pairs an optional api key with a content type, both null by default.
 */
package com.daltenix.eyeEar.data

data class DirectChatHeader(
    val  api_key: String ? = null,
    val  content_type: String ? = null,
) {
    override fun toString(): String {
        return "DirectChatHeader(api-key=$api_key, content-type=$content_type)"
    }
}
