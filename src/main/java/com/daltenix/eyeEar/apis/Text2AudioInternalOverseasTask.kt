/*
 * Builds a suspend block that, once run in a coroutine scope, asks the shared interpreter to
 * synthesize speech for the body's text and then reports a tracking entry for the body's id. A
 * missing config sends an empty language code.
 */
package com.daltenix.eyeEar.apis

import app.speech2.InterpreterHolder
import app.speech2.NetHelper
import com.daltenix.eyeEar.data.TrackBody as CachedAudio
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import kotlinx.coroutines.CoroutineScope

fun text2AudioInternalOverseasTask(
    body: Text2AudioSilkyBody,
    onByteResult: (ByteArray) -> Unit,
    onFinish: (Boolean) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    InterpreterHolder.INSTANCE.textToSpeech(
        body.config?.language ?: "",
        body.text,
        onByteResult,
        onFinish
    )
    try {
        // Tracking errors are caught and printed so they never fail the block, but an exception
        // from textToSpeech is not caught here.
        NetHelper.helperLazy.reportTracking(listOf(CachedAudio.fromId(body.tid)))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
