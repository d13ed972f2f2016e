// Stand-in for media3-exoplayer's androidx.media3.exoplayer.RenderersFactory (only its type is
// used).
package androidx.media3.exoplayer;

public interface RenderersFactory {
}
