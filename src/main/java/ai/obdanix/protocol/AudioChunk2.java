/*
 * Immutable value for one piece of audio: a non-empty byte array, a sequence number of zero or
 * more, and a flag marking the last piece.
 */
package ai.obdanix.protocol;

public final class AudioChunk2 {

    private final byte[] data;

    private final long sequence;

    private final boolean last;

    public AudioChunk2(byte[] audioData, long sequence, boolean last) {
        if (audioData == null || audioData.length == 0) {
            throw new IllegalArgumentException("audioData cannot be null or empty");
        }
        if (sequence < 0) {
            throw new IllegalArgumentException("sequence must be non-negative");
        }
        // Copied so later writes to the caller's array can't alter this chunk; getData copies
        // again on the way out.
        this.data = java.util.Arrays.copyOf(audioData, audioData.length);
        this.sequence = sequence;
        this.last = last;
    }

    public byte[] getData() {
        return java.util.Arrays.copyOf(data, data.length);
    }

    public long getSequence() {
        return sequence;
    }

    public boolean isLast() {
        return last;
    }
}
