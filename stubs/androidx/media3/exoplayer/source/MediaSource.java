// Stand-in for media3-exoplayer's androidx.media3.exoplayer.source.MediaSource: the id of a media
// period (only its type is used).
package androidx.media3.exoplayer.source;

public interface MediaSource {
    final class MediaPeriodId {
    }
}
