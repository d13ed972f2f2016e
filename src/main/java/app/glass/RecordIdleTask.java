package app.glass;

/** Ends the Opus session after the device went idle, unless a newer operation started since. */
public final class RecordIdleTask implements Runnable {
    public final long operationId;
    public final GlassSdkPlugin plugin;

    public RecordIdleTask(long operationId, GlassSdkPlugin plugin) {
        this.operationId = operationId;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (plugin.operationId == operationId) {
            GlassSdkPlugin.resetOpusSession(plugin);
        }
    }
}
