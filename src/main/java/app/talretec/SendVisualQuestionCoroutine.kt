/*
 * Sends a visual_qa request that carries the question and one base64 image under a freshly
 * generated session id. The request records the previous session id as parent_id, which links the
 * new request to the earlier one. Unlike the text path, this does not open or close multi-QA mode.
 * Exceptions are reported to the callback with code -1.
 */
package app.talretec

import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.ImageKeyValue
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SessionParameters
import com.daltenix.eyeEar.data.SessionPayload

import java.util.UUID

internal fun sendVisualQuestionCoroutine(
    session: Session,
    question: String,
    imageBase64: String,
    callback: SessionCallbacks
) {
    try {
        val newSessionId = UUID.randomUUID().toString().replace("-", "")
        // The stored session keeps every field of the given session except its id.
        TalreTecSdk.session = session.copy(session_id = newSessionId)

        // A new Session is built instead of a copy, so only the named fields are set here.
        EApiCore.get().requestToRespond(
            Session(
                session_id = newSessionId,
                parent_id = session.session_id,
                id = "input_text.submit",
                payload = SessionPayload(
                    type = "visual_qa",
                    parameters = SessionParameters(
                        question,
                        listOf(
                            ImageKeyValue(
                                type = "base64",
                                value = imageBase64
                            )
                        )
                    )
                )
            )
        )
    } catch (e: Exception) {
        callback.notifyError(-1, "sendVisualQuestion failed: ${e.message.orEmpty()}")
    }
}
