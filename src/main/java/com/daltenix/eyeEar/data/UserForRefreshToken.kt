/*
 * Immutable user id plus access and refresh keys, all required and non-null.
 */
package com.daltenix.eyeEar.data

data class UserForRefreshToken(
    val userId:Int,
    val accessKey:String,
    val refreshKey:String
)
