// Stand-in for media3-exoplayer's androidx.media3.exoplayer.trackselection.DefaultTrackSelector
// (only its type is used).
package androidx.media3.exoplayer.trackselection;

public class DefaultTrackSelector {
}
