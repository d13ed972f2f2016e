/*
 * Response envelope with a status code, nullable success flag, payload and message, and a
 * timestamp.
 */
package com.daltenix.eyeEar.data

data class WSRefreshTokenResult(
    @JvmField val code:Int,
    /** 是否成功  */
    @JvmField val success:Boolean?,
    @JvmField val data: WSRefreshTokenResultData?,
    @JvmField val message:String?,
    @JvmField val timestamp:Long
)
