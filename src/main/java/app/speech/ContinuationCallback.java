package app.speech;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import sdk.api.SynthesisListener;

/**
 * Kind 5: the synthesis listener of cacheSpeech. Nothing is played; the finished audio is saved
 * in the cache and the reply reports its size. A failed save answers with kind 3 of ErrorReporter,
 * a failed synthesis with kind 4.
 */
public final class ContinuationCallback implements SynthesisListener {
    public final TtsCache cache;
    public final SynthesisRequest request;
    public final MethodChannel.Result result;
    public final int kind;

    public ContinuationCallback(TtsCache cache, SynthesisRequest request, MethodChannel.Result result, int kind) {
        this.cache = cache;
        this.request = request;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onSynthesisStart(AudioChunk2 header) {
    }

    @Override
    public void onAudio(AudioSequence chunk) {
        try {
            long byteLength = cache.saveAudio(request, TtsCache.toBytes(cache, chunk));
            cache.mainHandler.post(() -> result.success(MapsKt.mapOf(new Pair("cacheHit", false), new Pair("byteLength", byteLength))));
        } catch (Throwable error) {
            cache.mainHandler.post(new ErrorReporter(result, error, 3));
        }
    }

    @Override
    public void onError(Throwable throwable) {
        cache.mainHandler.post(new ErrorReporter(result, throwable, 4));
    }
}
