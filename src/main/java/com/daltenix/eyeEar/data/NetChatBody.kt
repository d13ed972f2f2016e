/*
 * Wraps an Oversea chat request with an optional requestId; type defaults to 1.
 */
package com.daltenix.eyeEar.data

data class NetChatBody(val requestId: String? = null,
                       val type: Int = 1,
                       val param: ChatRequestBody.Oversea)
