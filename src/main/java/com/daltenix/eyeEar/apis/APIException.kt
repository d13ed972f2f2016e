package com.daltenix.eyeEar.apis

/** A backend call that failed with the backend's code and message. */
class APIException(val code: Int, message: String?) : Exception(message)
