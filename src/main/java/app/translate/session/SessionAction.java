/*
 * Runnable given to GuardedAudioStream as one of its control actions. The cancel branch repeats
 * the teardown in ActiveRequest.fail but never calls the listener, and because terminated is set,
 * a later checkCompletion cannot report completion either.
 */
package app.translate.session;

import sdk.api.AudioStream;

/**
 * Mode 0 marks the input as complete; any other mode cancels the request
 * without reporting an error.
 */
public final class SessionAction implements Runnable {
    public final int mode;
    public final ActiveRequest state;

    public SessionAction(ActiveRequest state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Setting the flag alone does not finish the request; onComplete waits for a later
                // checkCompletion call.
                this.state.inputComplete.set(true);
                break;
            default:
                ActiveRequest state = this.state;
                if (state.terminated.compareAndSet(false, true)) {
                    state.processing.set(false);
                    state.pending.clear();
                    AudioStream stream = state.cancellable;
                    if (stream != null && !stream.isActive()) {
                        try {
                            state.cancellable.cancel();
                            break;
                        } catch (Throwable unused) {
                            break;
                        }
                    }
                }
                break;
        }
    }
}
