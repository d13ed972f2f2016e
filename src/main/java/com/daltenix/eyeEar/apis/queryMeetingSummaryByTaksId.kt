/*
 * Fetches a meeting summary once by task id, without the polling loop in queryMeetingSummary, so
 * onResult may receive a summary that is still loading.
 */
package com.daltenix.eyeEar.apis

import network.MeetingSummaryRepository
import com.daltenix.eyeEar.utils.JsonUtils

/**
 * * 查询-会议报告-会议纪要
 * 查询会议报告。
 * onResult：返回 MeetingSummary的json
 */
suspend fun queryMeetingSummaryByTaksId(taskId: String, onResult: (String) -> Unit) {

    val ver = taskId;

    val summary = MeetingSummaryRepository.getInstance()
        .getMeetingSummary(ver);


    onResult(JsonUtils.toJson(summary));

}
