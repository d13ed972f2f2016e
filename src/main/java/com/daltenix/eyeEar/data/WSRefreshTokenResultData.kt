/*
 * Holds an expiry time and a token; both are nullable.
 */
package com.daltenix.eyeEar.data

data class WSRefreshTokenResultData (@JvmField val wsExpriceTime:Long?, @JvmField val wsToken:String?)
