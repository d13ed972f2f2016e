/*
 * Refresh-token response: status code, success flag, timestamp and nullable user data.
 */
package com.daltenix.eyeEar.data

data class RefreshTokenResult(
    val code : Int,
    val data: UserForRefreshToken?,
    val success: Boolean,
    val timestamp: Long
)
