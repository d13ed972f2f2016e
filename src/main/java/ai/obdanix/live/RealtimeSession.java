package ai.obdanix.live;

import ai.obdanix.protocol.LanguageCode;
import java.util.LinkedHashMap;
import java.util.Map;

public interface RealtimeSession {

    String getSessionId();

    boolean isConnected();

    void start();

    void configure(SessionConfig config);

    /**
     * Updates the model.
     */
    void setModel(String model);

    /**
     * Updates the voice.
     */
    void setVoice(String voice);

    /**
     * Sets the model from the given model info's tag, if it is not blank.
     */
    default void useModelInfo(LanguageCode modelInfo) {
        // A null info or null or blank tag is ignored rather than clearing the current model. The
        // tag is trimmed before setModel.
        if (modelInfo == null || modelInfo.getTag() == null || modelInfo.getTag().isBlank()) {
            return;
        }
        setModel(modelInfo.getTag().trim());
    }

    /**
     * Sends one audio chunk into the live session.
     *
     * @param audioData audio frame chunk
     */
    void sendAudio(byte[] audioData);

    /**
     * Sends one binary audio frame range in the live session.
     *
     * @param audioData source bytes
     * @param offset audio offset to start from
     * @param length audio length to send
     */
    void sendAudioRange(byte[] audioData, int offset, int length);

    /**
     * Sends a message built from the given fields.
     */
    void sendParams(Map<String, Object> params);

    /**
     * Sends a tool or function output back into an ongoing session.
     *
     * @param callId function call id.
     * @param output string result for the function call.
     */
    void sendToolOutput(String callId, String output);

    /**
     * Sends media data with its MIME type and a prompt.
     */
    void sendMedia(byte[] mediaData, String mimeType, String prompt);

    /**
     * Sends a whole document with default MIME detected by extension.
     */
    default void sendDocument(byte[] documentData, String displayName, String prompt) {
        // detectMimeType never returns null. A missing or unknown extension passes
        // application/octet-stream.
        sendDocumentAs(documentData, displayName, DocumentSupport.detectMimeType(displayName), prompt);
    }

    /**
     * Sends a whole document with explicit MIME type.
     */
    void sendDocumentAs(byte[] documentData, String displayName, String mimeType, String prompt);

    /**
     * Sends a supplemental context block (provide_context); nothing is sent if id, scope or content is blank.
     */
    default void sendContext(String contextId, String scope, String content, Map<String, Object> metadata) {
        // Null becomes an empty string and all three values are trimmed, so whitespace-only input
        // counts as blank.
        String normalizedContextId = contextId == null ? "" : contextId.trim();
        String normalizedScope = scope == null ? "" : scope.trim();
        String normalizedContent = content == null ? "" : content.trim();
        if (normalizedContextId.isEmpty() || normalizedScope.isEmpty() || normalizedContent.isEmpty()) {
            return;
        }
        // LinkedHashMap keeps key order: type, context_id, scope, content, then metadata if
        // present.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "provide_context");
        payload.put("context_id", normalizedContextId);
        payload.put("scope", normalizedScope);
        payload.put("content", normalizedContent);
        // Metadata is omitted when null or empty. Otherwise it is copied into a new map, so later
        // changes to the caller's map do not alter this payload. Nested values are still shared.
        if (metadata != null && !metadata.isEmpty()) {
            payload.put("metadata", new LinkedHashMap<>(metadata));
        }
        sendParams(payload);
    }

    /**
     * Sends a context block without metadata.
     */
    default void sendSimpleContext(String contextId, String scope, String content) {
        sendContext(contextId, scope, content, null);
    }

    int getEventCount();

    /**
     * Closes the session.
     */
    void close();

    /**
     * Returns whether the session has been closed.
     */
    boolean isClosed();

    /**
     * Returns whether the model is currently responding.
     */
    boolean isResponding();

    /**
     * Signals the end of the audio input.
     */
    void finishAudio();
}
