package com.daltenix.eyeEar.apis

import app.speech2.InterpreterHolder
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.utils.SdkLog as HttpDiagnostics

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
        InterpreterHolder.interpreter.requestImageRecognition(
            body = body,
            onResult = onSuccess
        )
    } else {
        val value = HttpDiagnostics.uploadRepository()
        // A null upload result is sent as an empty imageBase64 rather than stopping the request.
        val image = value.uploadImage(body.image)
        // Unlike recognitionImage, the original image field is kept beside imageBase64.
        InterpreterHolder.interpreter.requestImageRecognition(
            body = body.copy(imageBase64 = image.orEmpty()),
            onResult = onSuccess
        )
    }
}
