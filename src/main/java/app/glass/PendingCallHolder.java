package app.glass;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the shared cancel flag, the plugin, the timeout reporter and the client for one pending
 * call.
 */
public final class PendingCallHolder {
    public final AtomicBoolean cancelled;
    public final GlassSdkPlugin plugin;
    public final TimeoutReporter callback;
    public final w3.j_2 client;

    public PendingCallHolder(AtomicBoolean cancelled, GlassSdkPlugin plugin, TimeoutReporter callback, w3.j_2 client) {
        this.cancelled = cancelled;
        this.plugin = plugin;
        this.callback = callback;
        this.client = client;
    }
}
