// Stand-in for media3's androidx.media3.exoplayer.hls.HlsMediaPeriod (media3-exoplayer-hls is not
// served here): the state its sample-stream-wrapper callback reads and writes. The period's
// MediaPeriod members stay to a subclass.
package androidx.media3.exoplayer.hls;

import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.TrackGroupArray;

public abstract class HlsMediaPeriod implements MediaPeriod {
    public MediaPeriod.Callback owner;
    public int pendingCount;
    public HlsSampleStreamWrapper[] sampleQueues = new HlsSampleStreamWrapper[0];
    public TrackGroupArray trackGroups;
}
