/*
 * Suspends on the upload repository's query for body, then forwards its result, which may be null,
 * to onBlock exactly once.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskInfoBody
import app.speech2.UploadRepository

/**
 * 查询结果
 *
 */
suspend fun queryTranTask (
    body: TaskInfoBody,
    onBlock: (String?) -> Unit
) {
    val value = UploadRepository.instanceLazy
    val s = value.queryTranTask(body)
    onBlock(s)
}
