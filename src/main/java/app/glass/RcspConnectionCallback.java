/*
 * Ties the plugin's encoded stream to the RCSP link. A connect state of 0 calls
 * releaseEncodedStream. A connect state of 1, or an RCSP init with status 0, calls
 * ensureEncodedStream for that device. Every other state or status is ignored.
 */
package app.glass;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;

public final class RcspConnectionCallback extends OnRcspCallback {
    public final GlassSdkPlugin plugin;

    @Override
    public final void onConnectStateChange(BluetoothDevice bluetoothDevice, int newState) {
        if (newState == 0) {
            plugin.releaseEncodedStream();
        } else if (newState == 1) {
            plugin.ensureEncodedStream(bluetoothDevice);
        }
    }

    @Override
    public final void onRcspInit(BluetoothDevice bluetoothDevice, int status) {
        if (status == 0) {
            plugin.ensureEncodedStream(bluetoothDevice);
        }
    }

    public RcspConnectionCallback(GlassSdkPlugin glassSdkPlugin) {
        super();
        this.plugin = glassSdkPlugin;
    }
}
