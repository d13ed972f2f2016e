/*
 * Submits a text message as an input_text payload under a new session id. The new id is stored on
 * TalreTecSdk.session first. The request is sent between startMultiQa and endMultiQa. Errors go to
 * the callback with code -1.
 */
package app.talretec

import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SessionParameters
import com.daltenix.eyeEar.data.SessionPayload

import java.util.UUID

internal fun sendTextMessageCoroutine(
    session: Session,
    text: String,
    callback: SessionCallbacks
) {
    try {
        // A UUID with its hyphens removed gives 32 hex characters.
        val newSessionId = UUID.randomUUID().toString().replace("-", "")
        TalreTecSdk.session = session.copy(session_id = newSessionId)
        EApiCore.get().startMultiQa()
        // The copy keeps the other fields of the given session and replaces its id and payload.
        EApiCore.get().requestToRespond(
            session.copy(
                session_id = newSessionId,
                id = "input_text.submit",
                payload = SessionPayload(
                    type = "input_text",
                    parameters = SessionParameters(text)
                )
            )
        )
    } catch (e: Exception) {
        callback.notifyError(-1, "sendTextMessage failed: ${e.message.orEmpty()}")
    } finally {
        // Multi-QA mode is always closed, failures while closing are ignored
        runCatching { EApiCore.get().endMultiQa() }
    }
}
