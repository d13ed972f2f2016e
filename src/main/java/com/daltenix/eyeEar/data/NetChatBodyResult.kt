/*
 * Response envelope whose five fields are all nullable and default to null, so callers must
 * null-check each.
 */
package com.daltenix.eyeEar.data

data class NetChatBodyResult(val code: Int? = null,
                             val success: Boolean? = null,
                             val data: String? = null,
                             val message: String? = null,
                             val timestamp: Long? = null) {
}
