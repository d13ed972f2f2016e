/*
 * Creates a meeting summary, then polls getMeetingSummary with the create response's data value
 * until the result is no longer loading, and delivers it as JSON. A non-zero create code sends the
 * response message to onError. Any exception, including a null response at the !! check, is
 * printed and its message is passed to onError.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import kotlinx.coroutines.delay
import network.MeetingSummaryRepository
import com.daltenix.eyeEar.utils.JsonUtils

/**
 * * 查询-会议报告-会议纪要
 * 查询会议报告。
 * onResult：返回 MeetingSummary的json
 */
suspend fun queryMeetingSummary(
    body: MeetingSummaryBody,
    onResult: (String) -> Unit,
    onError: (String) -> Unit = {}
) {
    try {
        // 查询会议纪要接口
        var response = MeetingSummaryRepository.getInstance()
            .createMeetingSummary(body);

        // 首次进入以这个code判断
        if (response!!.code == 0) {
            // 轮询查询结果,是否获取完毕
            var summary: MeetingSummary?
            do {
                // A null data field is polled as an empty string.
                val ver = response.data ?: "";

                summary = MeetingSummaryRepository.getInstance()
                    .getMeetingSummary(ver);
                val hasTag = summary?.isLoading == true
                if (hasTag) { // 进行中时等待 8 秒
                    // While the summary is still in progress, the loop waits 8 seconds before it
                    // asks again.
                    delay(8000)
                }
            } while (summary?.isLoading == true)
            // If a poll returns null, the loop ends and null is serialized.
            onResult(JsonUtils.toJson(summary));

        } else {
            onError(response.message ?: "");

        }
    } catch (e: Exception) {
        e.printStackTrace() // 捕获并打印异常
        onError(e.message ?: "");

    }
}
