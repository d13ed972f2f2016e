// Stand-in for media3's androidx.media3.exoplayer.hls.HlsSampleStreamWrapper (media3-exoplayer-hls
// is not served here): the track groups of one HLS rendition, readable once it is prepared.
package androidx.media3.exoplayer.hls;

import androidx.media3.exoplayer.source.TrackGroupArray;

public class HlsSampleStreamWrapper {
    public TrackGroupArray trackGroups;

    /** Fails unless the wrapper has its track groups (HlsSampleStreamWrapper.assertIsPrepared). */
    public void prepare() {
        if (this.trackGroups == null) {
            throw new IllegalStateException("HlsSampleStreamWrapper is not prepared");
        }
    }
}
