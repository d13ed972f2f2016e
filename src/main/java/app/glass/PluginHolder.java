/*
 * Wraps a single GlassSdkPlugin reference in a final field, with no other behaviour.
 */
package app.glass;

public final class PluginHolder {
    public final GlassSdkPlugin plugin;

    public PluginHolder(GlassSdkPlugin plugin) {
        this.plugin = plugin;
    }
}
