package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import app.speech2.NetHelper

/**
 * 分页查询记忆列表
 * param source 请求参数
 * param type 请求参数
 * param pageNum 请求参数
 * param pageSize 请求参数
 */
suspend fun fetchMemory(
    source: MemorySource?,
    type: MemoryType?,
    pageNum: Int?,
    pageSize: Int?,
    onSuccess: (List<MemoryData>?) -> Unit,
    onError: (Int, String) -> Unit
) =
        NetHelper.helperLazy.fetchMemory(source, type, pageNum, pageSize, onSuccess) { message, code -> onError(code, message) }
