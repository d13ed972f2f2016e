package sdk.api;

import ai.obdanix.protocol.SpeechSynthesisRequest;
import ai.obdanix.protocol.VoiceConfig;

public interface SynthesisProvider {
    void open(SpeechSynthesisRequest request, SynthesisListener listener);

    /**
     * Providers that cannot list voices keep this default, which throws.
     */
    default void listVoices(VoiceConfig request, StateObserver observer) {
        throw new UnsupportedOperationException("Current provider does not support official TTS voices listing");
    }

    /**
     * By default the request is ignored and only prewarmRoute runs.
     */
    default void prepare(SpeechSynthesisRequest request) {
        prewarmRoute();
    }

    default void prewarmRoute() {
        // 默认无需额外资源释放
    }

    /**
     * Stops the synthesis in progress. Providers that cannot stop one keep this default, which
     * throws.
     */
    default void stop() {
        throw new UnsupportedOperationException("Current provider does not support stopping synthesis");
    }
}
