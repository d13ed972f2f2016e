/*
 * Asks the repository's chat call to summarize the text, with the key store's prompt as the system
 * message ahead of the user text, a fresh random UUID, and the stored device id. Results go
 * straight to onResult, and a missing prompt sends an empty system message.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.Msg
import app.store.KeyStore
import network.MeetingSummaryRepository
import java.util.UUID

/**
 * * 通过 AI 对文本生成会议纪要
 * onResult：接收返回结果
 */
suspend fun queryMeetingSummaryByAi(
    text: String,
    onResult: (String) -> Unit
) {
    MeetingSummaryRepository.getInstance()
        .chat(
            ChatBodyRequest(
                text, "doubao", UUID.randomUUID().toString(),
                KeyStore.instance.keyResult.deviceId,
                true, 2000, false, listOf(
                            Msg("system", KeyStore.instance.keyResult.xprompt ?: ""),
                            Msg("user", text)
                        ), false, 256, null
            ), onResult
        )
}
