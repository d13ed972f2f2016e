package ai.obdanix.live;

import ai.obdanix.protocol.TranscriptionResult2;

/**
 * Only onChunk and onError must be implemented. The start and completion callbacks default to
 * no-ops.
 */
public interface TtsListener {

    /**
     * Called with each audio chunk.
     *
     * @param chunk audio chunk
     */
    void onChunk(DesignResult chunk);

    default void onCompleted(TranscriptionResult2 finalResult) {
    }

    default void onStarted(TranscriptionResult2 transcription) {
    }

    /**
     * Called when an error occurs.
     *
     * @param throwable the error that occurred
     */
    void onError(Throwable throwable);

}
