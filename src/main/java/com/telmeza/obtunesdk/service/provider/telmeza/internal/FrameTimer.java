/*
 * Holds a frame duration and three millisecond timing fields. Both methods lock on the instance;
 * reset zeroes the timing fields and leaves frameDurationMs as it was.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

public final class FrameTimer {
    public int frameDurationMs;

    public long baseTimeMs;
    public long elapsedMs;
    public long lastFrameMs;

    public synchronized void reset() {
        baseTimeMs = 0L;
        elapsedMs = 0L;
        lastFrameMs = 0L;
    }

    public synchronized void setFrameDurationMs(int durationMs) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("frameDurationMs must be positive");
        }
        frameDurationMs = durationMs;
    }
}
