/*
 * Groups an ordered, non-empty list of audio chunks with the AudioSpec that describes them.
 */
package ai.obdanix.protocol;

public final class AudioSequence {

    private final java.util.List<AudioChunk2> chunks;
    private final AudioSpec audioFormat;

    public AudioSequence(java.util.List<AudioChunk2> chunks, AudioSpec audioFormat) {
        if (chunks == null || chunks.isEmpty()) {
            throw new IllegalArgumentException("chunks cannot be null or empty");
        }
        if (audioFormat == null) {
            throw new IllegalArgumentException("audioFormat cannot be null");
        }
        // Copying into a new list and wrapping it as unmodifiable freezes the sequence;
        // requireNonNull throws NullPointerException on the first null chunk, so a list like [c1,
        // null] fails instead of being stored.
        java.util.List<AudioChunk2> copy = new java.util.ArrayList<>(chunks.size());
        for (AudioChunk2 c : chunks) {
            copy.add(java.util.Objects.requireNonNull(c));
        }
        this.chunks = java.util.Collections.unmodifiableList(copy);
        this.audioFormat = audioFormat;
    }

    public AudioSpec getAudioFormat() {
        return audioFormat;
    }

    public java.util.List<AudioChunk2> getChunks() {
        return java.util.Collections.unmodifiableList(chunks);
    }
}
