// Stand-in for media3-exoplayer's androidx.media3.exoplayer.source.LoadEventInfo (only its type is used).
package androidx.media3.exoplayer.source;

public final class LoadEventInfo {
}
