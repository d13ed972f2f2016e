package app.speech;

import ai.obdanix.protocol.SpeechSynthesisRequest;

/**
 * One TTS request as TtsCache builds it from the Flutter arguments: the SDK request, its PCM
 * format, the cache key and the cache scope. Preview scopes ("voice-preview-…") are kept under
 * filesDir.
 */
public final class SynthesisRequest {
    public final SpeechSynthesisRequest request;
    public final int sampleRateHz;
    public final int channelCount;
    public final String key;
    public final String cacheScope;
    public final boolean preview;

    public SynthesisRequest(SpeechSynthesisRequest request, int sampleRateHz, int channelCount, String key, String cacheScope, boolean preview) {
        this.request = request;
        this.sampleRateHz = sampleRateHz;
        this.channelCount = channelCount;
        this.key = key;
        this.cacheScope = cacheScope;
        this.preview = preview;
    }
}
