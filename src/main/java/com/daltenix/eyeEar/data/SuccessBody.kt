package com.daltenix.eyeEar.data

/** Outcome of an upload: the HTTP code and the object's URL, or an error. */
data class SuccessBody(val code: Int? = null, val data: String? = null, val error: String? = null)
