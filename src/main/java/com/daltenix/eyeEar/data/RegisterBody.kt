/*
 * Holds a registration request where only deviceId must be given; @JvmOverloads lets Java callers
 * omit any trailing defaulted fields.
 */
package com.daltenix.eyeEar.data

data class RegisterBody @JvmOverloads constructor(
    val deviceId: String,
    val appPackName: String = "default",
    val britherDay: String = "1992-05-22",
    val channel: String = "android",
    val gender: Long = 1,
    val height: Long = 181,
    val nickName: String = "幽弥狂",
    val platform: String = "android",
    val weight: String = "77"
)
