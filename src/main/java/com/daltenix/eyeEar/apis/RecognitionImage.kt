package com.daltenix.eyeEar.apis

import app.speech2.InterpreterHolder
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.utils.shortToLong
import com.daltenix.eyeEar.utils.SdkLog as HttpDiagnostics

/**
 * 识别图片
 *
 * 非 http 图片先上传，再发送识别请求
 */
suspend fun recognitionImage(
    languageCode: String,
    body: RecognitionImageBody,
    onSuccess: (String) -> Unit
) {
    // The caller passes a short language code; the interpreter is given the form from shortToLong.
    val fromShortCode = languageCode.shortToLong()

    // Prefix check, case-sensitive, so "https" URLs also take this branch and "HTTP" does not.
    if (body.image.startsWith("http")) {
        // Image is cleared and imageBase64 is left as the caller set it.
        InterpreterHolder.interpreter.sendImagePrompt(
            body = body.copy(image = ""),
            targetLangCode = fromShortCode,
            onSuccess = onSuccess
        )
    } else {
        val value = HttpDiagnostics.uploadRepository()
        // Non-http images are uploaded first; a null upload result becomes an empty imageBase64.
        val image = value.uploadImage(body.image)
        // Image is cleared so only the uploaded value goes out, in imageBase64.
        InterpreterHolder.interpreter.sendImagePrompt(
            body = body.copy(image = "", imageBase64 = image.orEmpty()),
            targetLangCode = fromShortCode,
            onSuccess = onSuccess
        )
    }
}
