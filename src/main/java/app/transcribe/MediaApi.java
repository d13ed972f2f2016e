/*
 * Thin facade over two providers: recognize passes its arguments straight to the recognition API,
 * and transcribe opens a stream on the transcription opener. Each call forwards as it is, with no
 * state kept between calls.
 */
package app.transcribe;

import ai.obdanix.protocol.SpeechRecognitionConfig;
import ai.obdanix.protocol.TranscriptionRequest;
import java.util.Objects;
import sdk.api.RecognitionApi;
import sdk.api.RecognitionCallback;
import sdk.api.ResponseObserver;
import sdk.api.StreamOpener;

/**
 * The transcription pipeline ObtuneSdk.createTranscriptionPipeline hands out: short audio goes to
 * speech recognition, audio files to the provider's file transcription.
 */
public final class MediaApi {
    private final RecognitionApi recognitionApi;
    private final StreamOpener transcriptionApi;

    /**
     * A missing provider fails at construction rather than on first use.
     */
    public MediaApi(RecognitionApi recognitionApi, StreamOpener transcriptionApi) {
        this.recognitionApi = Objects.requireNonNull(recognitionApi, "recognitionApi cannot be null");
        this.transcriptionApi = Objects.requireNonNull(transcriptionApi, "transcriptionApi cannot be null");
    }

    public void recognize(SpeechRecognitionConfig config, byte[] audio, RecognitionCallback callback) {
        recognitionApi.recognize(config, audio, callback);
    }

    /**
     * Results reach the caller only through the observer.
     */
    public void transcribe(TranscriptionRequest request, ResponseObserver observer) {
        transcriptionApi.open(request, observer);
    }
}
