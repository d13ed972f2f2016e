package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

/**
 * The AudioTrack whose playback timestamps a PlaybackState polls, with the timestamp it reads into.
 */
final class TrackTimestamp {
    final AudioTrack track;
    final AudioTimestamp timestamp = new AudioTimestamp();

    TrackTimestamp(AudioTrack track) {
        this.track = track;
    }
}
