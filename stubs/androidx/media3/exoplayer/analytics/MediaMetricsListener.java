// Stand-in for media3-exoplayer's androidx.media3.exoplayer.analytics.MediaMetricsListener: the
// counters and last errors it gathers from events.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.PlaybackException;

public final class MediaMetricsListener implements AnalyticsListener {
    public int droppedFrames;
    public int playedFrames;
    public PlaybackException pendingPlayerError;
    public int ioErrorType;
}
