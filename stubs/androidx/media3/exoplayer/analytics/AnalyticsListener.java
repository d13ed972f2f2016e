// Stand-in for media3-exoplayer's androidx.media3.exoplayer.analytics.AnalyticsListener and its
// EventTime (only the types are used).
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
    final class EventTime {
    }
}
