/*
 * Creates a recognition session from a config and an event listener.
 */
package sdk.api;

import ai.obdanix.protocol.SpeechRecognitionConfig;

public interface RecognizerFactory {
    RecognitionSession createSession(SpeechRecognitionConfig config, RecognitionEventListener listener);
}
