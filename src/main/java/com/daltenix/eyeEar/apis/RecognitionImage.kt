package com.daltenix.eyeEar.apis

import app.speech2.InterpreterHolder
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.utils.shortToLong
import app.speech2.UploadRepository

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
    val fromShortCode = shortToLong(languageCode)

    // Prefix check, case-sensitive, so "https" URLs also take this branch and "HTTP" does not.
    if (body.image.startsWith("http")) {
        // Image is cleared and its URL goes out as the uploaded image, with the prompt in the
        // long language form.
        InterpreterHolder.INSTANCE.sendImagePrompt(
            prompt = body.copy(image = "", prompt = body.prompt + fromShortCode),
            uploadImage = body.image,
            callback = onSuccess
        )
    } else {
        val value = UploadRepository.instanceLazy
        // Non-http images are uploaded first; a null upload result becomes an empty imageBase64.
        val image = value.uploadImage(body.image)
        // Image is cleared so only the uploaded value goes out.
        InterpreterHolder.INSTANCE.sendImagePrompt(
            prompt = body.copy(image = "", prompt = body.prompt + fromShortCode),
            uploadImage = image.orEmpty(),
            callback = onSuccess
        )
    }
}
