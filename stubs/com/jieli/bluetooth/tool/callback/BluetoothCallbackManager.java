// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothGatt;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;

/** Hands Bluetooth events to each registered callback. */
public class BluetoothCallbackManager {
    public static void a(BluetoothGatt gatt, int interval, int latency, int timeout, int status, IBluetoothCallback callback) {
        callback.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }
}
