/*
 * Keeps a playback phase number from 0 to 4 with a frame counter, a last position, a start time
 * and a wait interval, both times in microseconds. The AudioTrack constructor wraps the track in a
 * TrackTimestamp and calls reset, which enters phase 0 and so zeroes the counters. The other
 * constructor stores every field exactly as given and never resets. Later phase changes go through
 * setState.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import android.media.AudioTrack;

public final class PlaybackState {
    public int state;
    public final Object handle;
    public long startMicros;
    public long waitMicros;
    public long framesWritten;
    public long lastPosition;

    public PlaybackState(AudioTrack track) {
        this.handle = new TrackTimestamp(track);

        reset();
    }

    public PlaybackState(int state, String handle, long startMicros, long waitMicros, long framesWritten, long lastPosition) {
        this.state = state;
        this.handle = handle;
        this.startMicros = startMicros;
        this.waitMicros = waitMicros;
        this.framesWritten = framesWritten;
        this.lastPosition = lastPosition;
    }

    public void reset() {
        if ((TrackTimestamp) handle != null) {
            setState(0);
        }
    }

    public void setState(int state) {
        this.state = state;
        // State 0 restarts the counters; every state picks its own wait interval.
        switch (state) {
            case 0:
                framesWritten = 0;
                lastPosition = -1;
                // Microseconds from the monotonic nanoTime clock, e.g. 3,000,000,000 ns gives
                // 3,000,000.
                startMicros = System.nanoTime() / 1000;
                waitMicros = 10_000L;
                break;
            case 1:
                waitMicros = 10_000L;
                break;
            case 2:
            case 3:
                waitMicros = 10_000_000L;
                break;
            case 4:
                waitMicros = 500_000L;
                break;
            default:
                // The rejected number has already been stored in state when this throws.
                throw new IllegalStateException();
        }
    }

}
