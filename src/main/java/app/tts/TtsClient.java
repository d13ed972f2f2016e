package app.tts;

import ai.obdanix.live.TtsListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The image-design pipeline's client. Its listener callbacks share one done flag, so a design
 * request ends with exactly one outcome.
 */
public final class TtsClient {
    private TtsClient() {
    }

    /** Delivers the error unless a result or an earlier error already ended the request. */
    public static void handleError(TtsClient client, AtomicBoolean done, TtsListener listener, Throwable error) {
        if (done.compareAndSet(false, true)) {
            listener.onError(error);
        }
    }
}
