/*
 * Holds login request fields; @JvmOverloads lets Java callers omit any trailing defaulted ones.
 */
package com.daltenix.eyeEar.data

data class LoginBody @JvmOverloads constructor(
    val deviceId: String,
    val channel: String = "android",
    val appPackName: String = "default",
    val appVersion: Long = 0,
    val nickName: String = "android",
    val platform: String = "android"
)
