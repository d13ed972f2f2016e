/*
 * Sends a memory's new topic and content through NetHelper, swapping the error arguments so
 * onError receives the code first and the message second.
 */
package com.daltenix.eyeEar.apis

import app.speech2.NetHelper

suspend fun editeMemory(
    memoryId: String, topic: String, content: String,
    onSuccess: () -> Unit,
    onError: (Int, String) -> Unit
) =
        NetHelper.helperLazy.editMemory(memoryId, topic, content, onSuccess) { message, code -> onError(code, message) }
