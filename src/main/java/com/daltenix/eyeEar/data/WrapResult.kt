/*
 * Same envelope shape as WSRefreshTokenResult, but data is a plain nullable string.
 */
package com.daltenix.eyeEar.data

data class WrapResult(
    @JvmField val code:Int,
    /** 是否成功  */
    @JvmField val success:Boolean?,
    @JvmField val data:String?,
    @JvmField val message:String?,
    @JvmField val timestamp:Long
)
