/*
 * Single-method logging hook; ANDROID forwards to Log.d with the caller's tag, NONE drops every
 * message.
 */
package com.telmeza.obtunesdk.audio.aec

import android.util.Log

fun interface AecLogger {
    fun log(tag: String, message: String)

    companion object {
        val ANDROID: AecLogger = AecLogger { tag, message ->
            Log.d(tag, message)
        }

        val NONE: AecLogger = AecLogger { _, _ -> }
    }
}
