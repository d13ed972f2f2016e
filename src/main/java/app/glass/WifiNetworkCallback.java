/*
 * One-shot network callback: it unregisters itself from the plugin's connectivity manager as soon
 * as a network becomes available or the request reports unavailable. It does nothing else with the
 * network.
 */
package app.glass;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.Network;

public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final GlassSdkPlugin plugin;

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        plugin.connectivityManager.unregisterNetworkCallback(this);
    }

    @Override
    public final void onUnavailable() {
        plugin.connectivityManager.unregisterNetworkCallback(this);
    }

    public WifiNetworkCallback(GlassSdkPlugin glassSdkPlugin) {
        super();
        this.plugin = glassSdkPlugin;
    }
}
