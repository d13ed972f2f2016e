// Stand-in for media3-exoplayer's androidx.media3.exoplayer.DecoderCounters: the buffer counts a
// decoder reports.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int droppedBufferCount;
    public int renderedOutputBufferCount;
}
