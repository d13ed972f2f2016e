// Stand-in for media3-exoplayer's androidx.media3.exoplayer.trackselection.ExoTrackSelection
// (only its type is used).
package androidx.media3.exoplayer.trackselection;

public interface ExoTrackSelection {
}
