/*
 * Completes an ANC mode change at most once for the shared flag. The first applyAncMode call wins
 * the flag, removes the pending timeout from the plugin handler, stores and broadcasts the mode,
 * then posts the follow-up task with the result sink.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;


import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AncModeDebouncer {
    public final AtomicBoolean cancelled;
    public final GlassSdkPlugin plugin;
    public final TimeoutReporter timeoutTask;
    public final MethodChannel.Result sink;

    public AncModeDebouncer(AtomicBoolean cancelled, GlassSdkPlugin plugin, TimeoutReporter timeoutTask, MethodChannel.Result sink) {
        this.cancelled = cancelled;
        this.plugin = plugin;
        this.timeoutTask = timeoutTask;
        this.sink = sink;
    }

    public final void applyAncMode(final int mode) {
        final GlassSdkPlugin p = plugin;

        final Handler handler = p.handler;
        // compareAndSet lets only the first caller through, so any later call sharing this flag
        // returns without touching state.
        if (!this.cancelled.compareAndSet(false, true)) {
            return;
        }
        handler.removeCallbacks(this.timeoutTask);

        // Stored so GlassCallbackHandler.onListen can replay the mode to a listener that
        // subscribes later.
        p.pendingInteger = mode;
        p.dispatchEvent(mode, "onScreenHealthAncModeChanged");

        handler.post(new AncModeTask(mode, this.sink));
    }
}
