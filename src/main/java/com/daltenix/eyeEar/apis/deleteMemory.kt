/*
 * Deletes a memory by id through NetHelper, swapping the error arguments so onError receives the
 * code first and the message second.
 */
package com.daltenix.eyeEar.apis

import app.speech2.NetHelper

suspend fun deleteMemory(
    memoryId: String,
    onSuccess: () -> Unit,
    onError: (Int, String) -> Unit
) =
        NetHelper.helperLazy.deleteMemory(memoryId, onSuccess) { message, code -> onError(code, message) }
