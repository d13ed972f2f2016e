/*
 * Holds a location and address; coordinates default to 0.0, not null, when omitted.
 */
package com.daltenix.eyeEar.data

data class SmartOptionExt(
    val longitude: Double? = 0.0, // 经度
    val latitude: Double? = 0.0, // 纬度
    val address: String? = null
)
