/*
 * Wraps another audio stream and gates writes behind two one-way flags and a caller-supplied
 * suppression check. Cancel also marks the stream ended, so a cancel followed by finish runs only
 * the cancel hook, while finish followed by cancel runs both hooks. Each hook runs before the
 * matching call on the wrapped stream.
 */
package ai.obdanix.live;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import sdk.api.AudioStream;

/**
 * Forwards audio to the wrapped stream until it is finished, cancelled or suppressed;
 * finish and cancel run their hooks only once.
 */
public final class GuardedAudioStream implements AudioStream {
    private final AudioStream delegate;
    private final BooleanSupplier suppressed;
    private final Runnable onEnd;
    private final Runnable onCancel;
    private final AtomicBoolean ended = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public GuardedAudioStream(AudioStream delegate, BooleanSupplier suppressed, Runnable onEnd, Runnable onCancel) {
        this.delegate = delegate;
        this.suppressed = suppressed;
        this.onEnd = onEnd;
        this.onCancel = onCancel;
    }

    @Override
    public void cancel() {
        // The compare-and-set lets only the first of several cancel calls run the hook and cancel
        // the wrapped stream; setting ended first turns later writes and finish calls into no-ops.
        if (cancelled.compareAndSet(false, true)) {
            ended.set(true);
            onCancel.run();
            delegate.cancel();
        }
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    @Override
    public void finish() {
        if (ended.compareAndSet(false, true)) {
            onEnd.run();
            delegate.finish();
        }
    }

    @Override
    public void write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (audioData == null) {
            throw new IllegalArgumentException("audioData cannot be null");
        }
        // A null array always throws, but zero or negative sizes, ended streams and suppressed
        // audio are dropped silently before the bounds are checked.
        if (sizeInBytes <= 0 || ended.get() || suppressed.getAsBoolean()) {
            return;
        }
        // For a 100-byte array, offset 90 with size 20 reaches 110 and throws.
        if (offsetInBytes < 0 || offsetInBytes > audioData.length || offsetInBytes + sizeInBytes > audioData.length) {
            throw new IllegalArgumentException("invalid offset/length for audioData");
        }
        delegate.write(audioData, offsetInBytes, sizeInBytes);
    }
}
