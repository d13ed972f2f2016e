package app.media;

import java.util.List;

import playlist.PlaylistMetadata;
import text.CueGroup;

/**
 * Player state callbacks. Most methods default to no-ops, so an implementer overrides only what it
 * needs. onMediaMetadataChanged, onPlaybackStateChanged, onPlaybackSuppressionReasonChanged,
 * onPlayerError, onPositionDiscontinuity and onTracksChanged have no default and must be
 * implemented by every listener.
 */
public interface PlayerListener {
    default void onAvailableCommandsChanged(AsrLogger asrLogger) {
    }

    default void onCueGroup(CueGroup cueGroup) {
    }

    default void onCues(List list) {
    }

    default void onDeviceInfoChanged(Source deviceInfo) {
    }

    default void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    default void onIsLoadingChanged(boolean isLoading) {
    }

    default void onIsPlayingChanged(boolean isPlaying) {
    }

    default void onMediaItemTransition(ListenerKey mediaItem) {
    }

    void onMediaMetadataChanged(LoggingInterceptor mediaMetadata);

    default void onPlayWhenReadyChanged(int playWhenReady, boolean reason) {
    }

    default void onPlaybackParametersChanged(PrewarmTask playbackParameters) {
    }

    void onPlaybackStateChanged(int playbackState);

    void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason);

    void onPlayerError(ResolvedEndpoint error);

    default void onPlayerErrorChanged(PlaybackException error) {
    }

    void onPositionDiscontinuity(int reason, PairArgs oldPosition, PairArgs newPosition);

    default void onRepeatModeChanged(int repeatMode) {
    }

    default void onSeekBackIncrementChanged(int seekBackIncrementMs) {
    }

    default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    default void onSurfaceSizeChanged(int width, int height) {
    }

    default void onTimelineChanged(Timeline timeline, int reason) {
    }

    void onTracksChanged(AsrLogger tracks);

    default void onVideoSizeChanged(VideoSize videoSize) {
    }

    default void onVolumeChanged(float volume) {
    }

    default void onPlaylistMetadataChanged(PlaylistMetadata playlistMetadata) {
    }
}
