/*
 * Runs authentication setup with the init body, and on success restarts report caching at an
 * interval taken from the key store before forwarding the result code.
 */
package com.daltenix.eyeEar.apis

import app.auth.AuthInitializer
import com.daltenix.eyeEar.data.InitBody
import app.store.KeyStore
import app.logging2.ReportCache

suspend fun initCore(
    body: InitBody,
    onError: (String) -> Unit,
    onSuccess: (Int) -> Unit
) =
        AuthInitializer.instance.initialize(body, { code ->
            var perMin = KeyStore.instance.keyResult.uSpace ?: 10
            // 取消旧任务后按新的间隔重新启动
            ReportCache.disable()
            // When uSpace is null, the default 10 becomes enable(10000L).
            ReportCache
                .enable(perMin * 1000L)
            // The cast throws if the success code is not an Int.
            onSuccess(code as Int)
        }, { onError(it.toString()) })
