package app.intent;

import java.util.Map;

/**
 * Handle of one intent-recognition session, as IntentHandler.handle returns it: the session's
 * audio, parameters and lifecycle.
 */
public interface Dispatcher {
    void start();

    void configure(IntentRecognitionConfig intentRecognitionConfig);

    void sendAudio(byte[] bytes);

    void sendAudioRange(byte[] bytes, int offset, int length);

    void sendParams(Map map);

    void setModel(String model);

    void setVoice(String voice);

    /** Sends a tool result back into the session under its call id. */
    void putParam(String key, String value);

    boolean isActive();

    boolean isReady();

    boolean isClosed();

    int getEventCount();

    String getSessionId();

    void close();

    /** Ends the audio input. */
    void shutdown();
}
