package app.glass;

import io.flutter.plugin.common.MethodChannel;

/** Completes stopJieliRecording after the device stopped: ends the Opus session, then answers true. */
public final class RecordStopTask implements Runnable {
    public final GlassSdkPlugin plugin;
    public final MethodChannel.Result result;

    public RecordStopTask(GlassSdkPlugin plugin, MethodChannel.Result result) {
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public void run() {
        GlassSdkPlugin.resetOpusSession(plugin);
        result.success(true);
    }
}
