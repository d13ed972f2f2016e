/*
 * Builds a smart option from the request's language and voice, wraps the callback and request in a
 * SmartAbilityAdapter, and passes both to EApiCore.createSession. An exception thrown during this
 * setup is reported to the callback with code -1.
 */
package app.talretec

import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.SmartOptionModel

//====================== 核心控制协程 ======================
internal fun createSessionCoroutine(
    request: AiSessionConfig,
    callback: SessionCallbacks
) {
    try {
        val smartOption = SmartOptionModel.generator(
            request.language,
            request.voice
        )

        val adapter = SmartAbilityAdapter(
            callback,
            request
        )

        EApiCore.get().createSession(
            null,
            smartOption,
            null,
            adapter
        )

    } catch (e: Exception) {
        callback.notifyError(-1, "createSession failed: ${e.message.orEmpty()}")
    }
}
