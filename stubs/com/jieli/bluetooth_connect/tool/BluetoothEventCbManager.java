// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothGatt;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;

/** Hands connection events to each registered callback. */
public class BluetoothEventCbManager {
    public static void f(BluetoothGatt gatt, int interval, int latency, int timeout, int status, IBluetoothEventCallback callback) {
        callback.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }
}
