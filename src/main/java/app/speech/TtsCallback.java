/*
 * Streams one TTS request's audio, then its completion, to the host or to Flutter events. Stale
 * callbacks are filtered by comparing requestId with the cache's requestCounter. Chunks arrive
 * through onSynthesisStart, the whole audio through onAudio and failures through onError.
 * requestId, cache and entry are public and must be filled in before the first callback, since
 * every callback reads them.
 */
package app.speech;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import io.github.jaredmdobson.concentus.OpusException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import sdk.api.SynthesisListener;

import java.io.IOException;

/**
 * The synthesis listener of one synthesizeSpeech request. Callbacks of a request that a later
 * start or stop replaced (requestId no longer current) are ignored. Chunks stream to the host as
 * "tts:<id>:output", or go out as ttsPcmChunk events when no host takes them; the whole audio is
 * then saved in the cache.
 */
public final class TtsCallback implements SynthesisListener {
    public final int kind;
    public int requestId;
    public TtsCache cache;
    public SynthesisRequest entry;
    /**
     * Starts at 0 and rises once per chunk, even for chunks the host took, so the posted events
     * can skip numbers.
     */
    public int sequence;

    public TtsCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSynthesisStart(AudioChunk2 chunk) throws OpusException {
        if (requestId != cache.requestCounter) {
            return;
        }
        byte[] pcm = chunk.getData();
        // Each chunk rewrites the id (requestId 3 gives "tts:3:output"), so onAudio later finishes
        // the same output.
        cache.currentRequestId = "tts:" + requestId + ":output";
        boolean consumed = cache.synthesizer.writeAudio(cache.currentRequestId, pcm, entry.sampleRateHz, entry.channelCount);
        if (!consumed && !NativeHostAudio.hasHostBridge()) {
            cache.logger.postEvent(MapsKt.mapOf(new Pair("audio", pcm), new Pair("sequence", sequence),
                    new Pair("sampleRateHz", entry.sampleRateHz), new Pair("channelCount", entry.channelCount),
                    new Pair("isLast", false)), "tts", "ttsPcmChunk");
        }
        sequence++;
    }

    @Override
    public void onAudio(AudioSequence audio) throws IOException {
        if (requestId != cache.requestCounter) {
            return;
        }
        byte[] pcm = TtsCache.toBytes(cache, audio);
        cache.saveAudio(entry, pcm);
        if (NativeHostAudio.hasHostBridge()) {
            String id = cache.currentRequestId;
            if (id != null) {
                cache.synthesizer.finishOutput(id);
            }
            // Cleared so that a later request cannot finish this output id.
            cache.currentRequestId = null;
        } else {
            cache.logger.postEvent(MapsKt.mapOf(new Pair("sampleRateHz", entry.sampleRateHz), new Pair("channelCount", entry.channelCount)), "tts", "ttsPcmComplete");
        }
        // Posted on both paths. byteLength is the size of the whole audio: one second of 16 kHz
        // mono 16-bit PCM gives 32000.
        cache.logger.postEvent(MapsKt.mapOf(new Pair("byteLength", pcm.length), new Pair("sampleRateHz", entry.sampleRateHz),
                new Pair("channelCount", entry.channelCount), new Pair("encoding", "PCM_16BIT"), new Pair("cached", false)), "tts", "synthesisCompleted");
    }

    @Override
    public void onError(Throwable throwable) {
        if (requestId != cache.requestCounter) {
            return;
        }
        // A null message becomes the text "null" through String.valueOf.
        cache.logger.postEvent(MapsKt.mapOf(new Pair("message", String.valueOf(throwable.getMessage()))), "tts", "error");
    }
}
