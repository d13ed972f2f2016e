package ai.obdanix.live;

import java.util.Map;

/**
 * Voice-translate session that streams audio and accepts runtime config updates.
 */
public interface VoiceTranslateSession {

    /** Starts the session. */
    void start();

    /** Sends audio bytes. */
    void sendAudio(byte[] pcm16Mono16k);

    /** Sends a byte range as audio. */
    void sendAudioRange(byte[] bytes, int offset, int length);

    /** Finishes the audio. */
    void finishAudio();

    /** Finishes a specific segment. */
    default void finishAudioFor(String audioId) {
        // The default ignores audioId and finishes all audio.
        finishAudio();
    }

    /**
     * Finishes the audio with an end-of-stream flag.
     *
     * @param endStream end-of-stream flag
     */
    default void finishAudioWithFlag(boolean endStream) {
        // A null audioId means no particular segment.
        finishAudioForWithFlag(null, endStream);
    }

    /**
     * Finishes a specific segment with an end-of-stream flag.
     *
     * @param audioId    segment identifier, or {@code null}
     * @param endStream  end-of-stream flag
     */
    default void finishAudioForWithFlag(String audioId, boolean endStream) {
        // The default drops endStream. Unless a method is overridden, the chain runs
        // finishAudioWithFlag, then finishAudioForWithFlag, then finishAudioFor, then finishAudio.
        finishAudioFor(audioId);
    }

    /** Return true when this session is connected. */
    boolean isConnected();

    /** Sends a config update. */
    void updateConfig(VoiceTranslateConfig config);

    /** Sends config parameters by field name. */
    void sendParams(Map<String, Object> params);

    /**
     * Toggle runtime flags.
     *
     * @param translateEnabled     translation flag
     * @param ttsEnabled           TTS flag
     * @param llmCorrectionEnabled LLM correction flag
     */
    void updateFlags(Boolean translateEnabled, Boolean ttsEnabled, Boolean llmCorrectionEnabled);

    /**
     * Toggle runtime flags including TTS clone mode.
     */
    default void updateFlagsExtended(
            Boolean translateEnabled,
            Boolean ttsEnabled,
            Boolean llmCorrectionEnabled,
            Boolean ttsCloneEnabled) {
        // The default drops ttsCloneEnabled. Implementations must override this method for clone
        // mode to be sent.
        updateFlags(translateEnabled, ttsEnabled, llmCorrectionEnabled);
    }

    /**
     * Toggle the translate and TTS flags; the LLM correction flag is passed as {@code null}.
     */
    default void updateFlagsPartial(Boolean translateEnabled, Boolean ttsEnabled) {
        // The LLM correction flag is always null in this form.
        updateFlags(translateEnabled, ttsEnabled, null);
    }

    /** Closes the session. */
    void close();

    /** Returns {@code true} once the session is closed. */
    boolean isClosed();
}
