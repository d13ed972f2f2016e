/*
 * Holds token response fields in snake_case; every field is nullable, and the expiry values are
 * stored as Long.
 */
package com.daltenix.eyeEar.data

data class NetChatBodyTokenResult(val token_type: String? = null,
		val expires_in: Long? = null,
		val ext_expires_in: Long? = null,
		val expires_on: Long? = null,
		val not_before: Long? = null,
		val resource: String? = null,
		val access_token: String? = null)
