/*
 * Plain holder bundling the shared cancelled flag, the plugin, the timeout reporter and the
 * Flutter result for a pending call. It has no behaviour, and users read its public fields
 * directly.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PendingCallHolder {
    public final AtomicBoolean cancelled;
    public final GlassSdkPlugin plugin;
    public final TimeoutReporter callback;
    public final MethodChannel.Result client;

    public PendingCallHolder(AtomicBoolean cancelled, GlassSdkPlugin plugin, TimeoutReporter callback, MethodChannel.Result client) {
        this.cancelled = cancelled;
        this.plugin = plugin;
        this.callback = callback;
        this.client = client;
    }
}
