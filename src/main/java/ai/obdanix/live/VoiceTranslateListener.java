package ai.obdanix.live;

import io.github.jaredmdobson.concentus.OpusException;
import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;

/**
 * Callback interface for receiving {@link VoiceTranslateSession} events.
 * Only {@link #onError(Throwable)} has to be implemented; every other method is a no-op
 * or delegates to its shorter overload.
 */
public interface VoiceTranslateListener {

    default void onReady() {}

    /** Called with a session configuration update. */
    default void onConfigUpdate(VoiceTranslateConfigUpdate update) {}

    default void onRecognition(RecognitionResult2 result) {}

    default void onPartialRecognition(RecognitionResult2 result) {}

    default void onFinish() {}

    /**
     * The default drops audioId and calls onFinish, so a listener that overrides only onFinish
     * still hears every finish.
     */
    default void onFinishWithId(String audioId) {
        onFinish();
    }

    default void onTranslation(TranslationResult result) {}

    /**
     * Called with the TTS audio format of an utterance.
     */
    default void onTtsAudio(String utteranceId, TtsFormat format) {}

    default void onTtsAudioWithId(String requestId, String utteranceId, TtsFormat format) {
        onTtsAudio(utteranceId, format);
    }

    /**
     * The default drops requestId and forwards to onAudioEvent. An OpusException thrown there
     * passes straight to the caller.
     */
    default void onAudioEventWithId(String requestId, String audioId, AudioChunk2 chunk) throws OpusException {
        onAudioEvent(audioId, chunk);
    }

    default void onAudioEvent(String audioId, AudioChunk2 audioEvent) throws OpusException {}

    default void onTextEventWithId(String requestId, String audioId, AudioSequence sequenceEvent) {
        onTextEvent(audioId, sequenceEvent);
    }

    default void onTextEvent(String audioId, AudioSequence sequenceEvent) {}

    default void onComplete() {}

    default void onCancel() {}

    default void onConnected() {}

    default void onReconnected() {}

    /**
     * The default drops sessionId, so onReady fires whichever overload the session calls.
     */
    default void onReadyWithId(String sessionId) {
        onReady();
    }

    default void onClosed() {}

    void onError(Throwable error);

    /**
     * The default drops the kind and forwards to onError, so every error reaches the one required
     * method.
     */
    default void onErrorKind(Throwable error, ErrorKind errorKind) {
        onError(error);
    }
}
