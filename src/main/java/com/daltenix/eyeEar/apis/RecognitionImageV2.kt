package com.daltenix.eyeEar.apis

import app.speech2.InterpreterHolder
import com.daltenix.eyeEar.data.RecognitionImageBody
import app.speech2.UploadRepository

/**
 * 识别图片
 *
 * 非 http 图片先上传，再发送识别请求
 */
suspend fun recognitionImageV2(
    body: RecognitionImageBody,
    onSuccess: (String) -> Unit
) {
    // Prefix check, case-sensitive; "https" URLs match too.
    if (body.image.startsWith("http")) {
        // http images go out with the body unchanged, with no upload.
        InterpreterHolder.INSTANCE.requestImageRecognition(
            body = body,
            callback = onSuccess
        )
    } else {
        val value = UploadRepository.instanceLazy
        // A null upload result is sent as an empty imageBase64 rather than stopping the request.
        val image = value.uploadImage(body.image)
        // The uploaded image's URL takes the place of the local path.
        InterpreterHolder.INSTANCE.requestImageRecognition(
            body = body.copy(image = image.orEmpty()),
            callback = onSuccess
        )
    }
}
