// Stand-in for media3-exoplayer's androidx.media3.exoplayer.source.chunk.Chunk: the start time of a
// loaded piece of media.
package androidx.media3.exoplayer.source.chunk;

public class Chunk {
    public final long startTimeUs;

    public Chunk(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }
}
