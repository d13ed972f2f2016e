package com.daltenix.eyeEar.data

/** Answer of the app-key login. */
data class Auth2Result(val code: Int? = null, val data: HoinnetResult? = null)
