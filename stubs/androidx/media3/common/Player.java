// Stand-in for media3-common's androidx.media3.common.Player: the listener events that the
// project's merged callbacks send.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {
    interface Listener {
        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        default void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        }

        default void onCues(CueGroup cueGroup) {
        }

        default void onMetadata(Metadata metadata) {
        }
    }
}
