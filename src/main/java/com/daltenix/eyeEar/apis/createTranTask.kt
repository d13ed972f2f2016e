/*
 * Submits the task body for transcription and hands the returned task id to onBlock, which is
 * skipped if submitTask throws.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskBody
import app.speech2.UploadRepository

/**
 * * 会议音频转写创建会议音频转写任务
 * onBlock：返回taskId
 */
suspend fun createTranTask(body: TaskBody, onBlock: (String) -> Unit) {


    var taskId = UploadRepository.instanceLazy.submitTask(body)
    onBlock(taskId);


}
