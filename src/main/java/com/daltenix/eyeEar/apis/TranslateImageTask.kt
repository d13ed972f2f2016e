/*
 * Builds a suspend block that sends an image recognition request with a prompt naming the target
 * language code, passing the result to onSuccess. An image string starting with "http" is sent as
 * is; any other value is uploaded first and the returned URL is used.
 */
package com.daltenix.eyeEar.apis

import app.speech2.InterpreterHolder
import app.speech2.UploadRepository
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.utils.SdkLog as HttpClientFactory
import kotlinx.coroutines.CoroutineScope

fun translateImageTask(
    body: RecognitionImageBody, languageCode: String, onSuccess: (String) -> Unit
): suspend CoroutineScope.() -> Unit = {
    if (body.image.startsWith("http")) {
        val recognitionImageBody = body.copy(
            "翻译图片为$languageCode"
        )
        InterpreterHolder.INSTANCE.requestImageRecognition(recognitionImageBody, onSuccess)
    } else {
        // Local images are uploaded first so the recognition request can reference a URL.
        val imageUrl = UploadRepository.instanceLazy.uploadImage(body.image)
        HttpClientFactory.log(3, "imageUrl = $imageUrl", null)
        // If the upload returns null, the request is sent with an empty image URL.
        val recognitionImageBody = body.copy(
            "翻译图片为$languageCode",
            imageUrl ?: ""
        )
        InterpreterHolder.INSTANCE.requestImageRecognition(recognitionImageBody, onSuccess)
    }
}
