// Stand-in for media3-exoplayer's androidx.media3.exoplayer.ExoPlayerImpl: the current media
// metadata and the listener of its components, which reaches the player.
package androidx.media3.exoplayer;

import androidx.media3.common.MediaMetadata;

public final class ExoPlayerImpl {
    public MediaMetadata mediaMetadata;

    public final class ComponentListener {
        /** The enclosing player (the inner class's outer instance). */
        public final ExoPlayerImpl player = ExoPlayerImpl.this;
    }
}
