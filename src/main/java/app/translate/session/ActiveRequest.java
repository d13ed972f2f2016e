/*
 * Per-request flags, the queue of recognized segments and the listener, shared between the
 * orchestrator and the stream's control actions. fail ends the request, clearing queued work and
 * reporting the error; checkCompletion reports completion only when input has ended, nothing is
 * processing and the queue is empty. terminated and completed are flipped with compareAndSet, so
 * onError and onComplete each fire at most once, and once terminated is set completion is never
 * reported.
 */
package app.translate.session;

import sdk.api.AudioStream;
import ai.obdanix.live.InterpretationListener;
import ai.obdanix.live.SimultaneousConfig;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mutable per-request state.
 */
public final class ActiveRequest {

    public final SimultaneousConfig request;
    public final InterpretationListener callback;
    public final AtomicBoolean terminated = new AtomicBoolean(false);
    public final AtomicBoolean processing = new AtomicBoolean(false);
    public final AtomicBoolean inputComplete = new AtomicBoolean(false);
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final AtomicInteger pendingCount = new AtomicInteger(0);
    public final ConcurrentLinkedQueue<RecognizedSegment> pending = new ConcurrentLinkedQueue();

    /**
     * Assigned by start only after the recognition session opens, so it is null before that.
     */
    public AudioStream cancellable;

    public ActiveRequest(SimultaneousConfig request, InterpretationListener callback) {
        this.request = request;
        this.callback = callback;
    }

    public final void fail(Throwable error) {
        if (this.terminated.compareAndSet(false, true)) {
            // Clearing processing and the queue stops any further segment from being started.
            this.processing.set(false);
            this.pending.clear();
            AudioStream stream = this.cancellable;
            if (stream != null && !stream.isActive()) {
                try {
                    // Errors from cancel are swallowed so the listener's onError still runs.
                    this.cancellable.cancel();
                } catch (Throwable unused) {
                }
            }
            this.callback.onError(error);
        }
    }

    public final void checkCompletion() {
        if (!this.terminated.get()) {
            if (this.inputComplete.get()) {
                if (!this.processing.get()) {
                    if (this.pending.isEmpty() && this.completed.compareAndSet(false, true)) {
                        this.callback.onComplete();
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
    }
}
