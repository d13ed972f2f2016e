/*
 * Receives interim and final transcription results, or an error.
 */
package sdk.api;

import ai.obdanix.protocol.TranscriptionResult2;

public interface RecognitionCallback {
    void onResult(TranscriptionResult2 result);
    void onFinalResult(TranscriptionResult2 result);
    void onError(Throwable error);
}
