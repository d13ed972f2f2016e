// Stand-in for media3-exoplayer's androidx.media3.exoplayer.drm.DrmSessionEventListener: the DRM
// session manager error event and the dispatcher that knows the window it happened in.
package androidx.media3.exoplayer.drm;

import androidx.media3.exoplayer.source.MediaSource;

public interface DrmSessionEventListener {
    default void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception error) {
    }

    final class EventDispatcher {
        public final int windowIndex;

        public EventDispatcher(int windowIndex) {
            this.windowIndex = windowIndex;
        }
    }
}
