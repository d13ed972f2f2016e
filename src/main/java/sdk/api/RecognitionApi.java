/*
 * Speech recognition entry points: a one-shot call, plus a streaming path that the other defaults
 * build on.
 */
package sdk.api;

import ai.obdanix.protocol.AudioChunk;
import ai.obdanix.protocol.SpeechRecognitionConfig;

public interface RecognitionApi {
    void startRecognition(AudioChunk request, RecognitionCallback callback);

    default AudioStream openStream(SpeechRecognitionConfig config, RecognitionCallback callback) {
        throw new UnsupportedOperationException("Streaming speech recognition is not supported");
    }

    /**
     * Opens a stream, writes the whole buffer and finishes it; this throws via openStream's
     * default unless an implementation overrides openStream.
     */
    default void recognize(SpeechRecognitionConfig config, byte[] audio, RecognitionCallback callback) {
        AudioStream stream = openStream(config, callback);
        stream.write(audio);
        stream.finish();
    }

    default AudioStream openSession(SpeechRecognitionConfig config, RecognitionCallback callback) {
        return openStream(config, callback);
    }
}
