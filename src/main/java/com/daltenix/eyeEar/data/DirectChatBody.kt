/*
 * Groups optional body text, a header and a url, all defaulting to null.
 */
package com.daltenix.eyeEar.data

data class DirectChatBody(
    val body: String? = null,
    val header: DirectChatHeader? = null,
    val url: String? = null,
) {
    override fun toString(): String {
        return "DirectChatBody(body=$body, header=$header, url=$url)"
    }
}
