/*
 * Wraps a text translation request in a suspend block; the shared interpreter handles the body and
 * passes results to block.
 */
package com.daltenix.eyeEar.apis

import app.speech2.InterpreterHolder
import com.daltenix.eyeEar.data.TranslateBody
import kotlinx.coroutines.CoroutineScope

fun translateOverseasTask(
    body: TranslateBody,
     block: (String) -> Unit
): suspend CoroutineScope.() -> Unit = {
    InterpreterHolder.INSTANCE.translateText(body, block)
}
