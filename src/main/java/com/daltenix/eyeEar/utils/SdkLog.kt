package com.daltenix.eyeEar.utils

import android.util.Log
import app.store.KeyStore

/** The SDK's logger: logcat when enabled by setLogCatEnabled; errors always. */
object SdkLog {
    private const val TAG = "EyeEar"

    @JvmStatic
    @JvmOverloads
    fun log(level: Int, msg: String, tag: String? = null) {
        if (!KeyStore.instance.logCatEnabled && level < Log.ERROR) return
        Log.println(level.coerceIn(Log.VERBOSE, Log.ASSERT), tag ?: TAG, msg)
    }

    /** Logs [msg] under [tag], at ERROR when [isError], else DEBUG. */
    @JvmStatic
    fun log(msg: String, tag: String?, isError: Boolean) = log(if (isError) Log.ERROR else Log.DEBUG, msg, tag)

    @JvmStatic
    fun logLevel(level: Int, msg: String, tag: String?) = log(level, msg, tag)

    @JvmStatic
    fun logError(e: Throwable) = log(Log.ERROR, Log.getStackTraceString(e))
}

fun printLog(level: Int, msg: String, tag: String? = null) = SdkLog.log(level, msg, tag)

fun logI3(level: Int, msg: String, error: Throwable?) = SdkLog.log(level, if (error == null) msg else "$msg: $error")
