package app.spp;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

/**
 * Posted to the main looper by sendEvent: hands one event map to the host's event sink, if the host
 * is listening.
 */
public final class SppEventTask implements Runnable {
    public final BluetoothSppPlugin plugin;
    public final Map event;

    public SppEventTask(BluetoothSppPlugin plugin, Map event) {
        this.plugin = plugin;
        this.event = event;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = this.plugin.eventSink;
        if (sink != null) {
            sink.success(this.event);
        }
    }
}
