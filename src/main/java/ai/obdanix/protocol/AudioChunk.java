/*
 * Carries one piece of a streamed audio upload: the recognition settings it belongs to, its bytes,
 * its position in the stream and whether it ends the stream. The constructor rejects a null
 * config, null or empty audio and a negative sequence, so each instance holds at least one byte.
 */
package ai.obdanix.protocol;

import java.util.Arrays;

/**
 * Streaming audio input chunk.
 */
public final class AudioChunk {

    private final SpeechRecognitionConfig config;
    private final byte[] audioData;
    private final long sequence;
    private final boolean last;

    public AudioChunk(final SpeechRecognitionConfig config,
                      final byte[] audioData,
                      final long sequence,
                      final boolean last) {
        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }
        if (audioData == null || audioData.length == 0) {
            throw new IllegalArgumentException("audioData cannot be null or empty");
        }
        if (sequence < 0) {
            throw new IllegalArgumentException("sequence must be non-negative");
        }
        this.config = config;
        // The array is copied here and again in getAudioData, so later changes to the caller's
        // array or to a returned array never reach the stored bytes.
        this.audioData = Arrays.copyOf(audioData, audioData.length);
        this.sequence = sequence;
        this.last = last;
    }

    public SpeechRecognitionConfig getConfig() {
        return config;
    }

    public byte[] getAudioData() {
        return Arrays.copyOf(audioData, audioData.length);
    }

    public long getSequence() {
        return sequence;
    }

    public boolean isLast() {
        return last;
    }
}
