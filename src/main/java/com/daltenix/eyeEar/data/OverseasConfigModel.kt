/*
 * Holds ak and sn; isEmpty is true when either string is empty.
 */
package com.daltenix.eyeEar.data

/**
 *  海外配置model
 */
data class OverseasConfigModel(
    val ak : String = "",
    val sn: String = ""
){
    fun isEmpty(): Boolean = ak.isEmpty() || sn.isEmpty()
}
