/*
 * Narrows media3's Player.Listener into the contract this app's player observers implement. Most
 * callbacks are repeated as empty defaults. A few are redeclared without a body, which turns the
 * inherited default back into a required override. A player calls these methods on each registered
 * listener as its state changes, and an implementation reacts only to the events it overrides.
 */
package app.media;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import java.util.List;

/**
 * Player state callbacks (media3's Player.Listener). Most methods default to no-ops, so an
 * implementer overrides only what it needs. onMediaMetadataChanged, onPlaybackStateChanged, onPlaybackSuppressionReasonChanged,
 * onPlayerError, onPositionDiscontinuity and onTracksChanged have no default and must be
 * implemented by every listener.
 */
public interface PlayerListener extends Player.Listener {
    default void onAvailableCommandsChanged(Player.Commands asrLogger) {
    }

    default void onCues(CueGroup cueGroup) {
    }

    /**
     * media3 delivers cue updates through both onCues overloads, so an implementer showing
     * subtitles should handle just one of them to avoid processing the same cues twice.
     */
    default void onCues(List<Cue> list) {
    }

    default void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    /**
     * Volume level and mute state arrive together in one call, so a listener never sees one
     * updated without the other.
     */
    default void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    default void onIsLoadingChanged(boolean isLoading) {
    }

    default void onIsPlayingChanged(boolean isPlaying) {
    }

    default void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    void onMediaMetadataChanged(MediaMetadata mediaMetadata);

    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Receives one of the Player.STATE_* values, so an implementation has to cope with every
     * state, including idle after an error.
     */
    void onPlaybackStateChanged(int playbackState);

    void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason);

    /**
     * Redeclared without a body, so even a listener that ignores errors must supply one.
     * onPlayerErrorChanged below stays optional and, unlike this method, can receive null when the
     * error clears.
     */
    void onPlayerError(PlaybackException error);

    default void onPlayerErrorChanged(PlaybackException error) {
    }

    /**
     * reason is a Player.DISCONTINUITY_REASON_* constant, and the two PositionInfo values give the
     * position before and after the jump.
     */
    void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason);

    default void onRepeatModeChanged(int repeatMode) {
    }

    default void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    default void onSurfaceSizeChanged(int width, int height) {
    }

    default void onTimelineChanged(Timeline timeline, int reason) {
    }

    void onTracksChanged(Tracks tracks);

    default void onVideoSizeChanged(VideoSize videoSize) {
    }

    /**
     * This is the player's own output volume, separate from the device volume reported by
     * onDeviceVolumeChanged.
     */
    default void onVolumeChanged(float volume) {
    }

    default void onPlaylistMetadataChanged(MediaMetadata playlistMetadata) {
    }
}
