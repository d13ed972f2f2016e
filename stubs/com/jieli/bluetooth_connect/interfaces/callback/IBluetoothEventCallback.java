// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.interfaces.callback;

import android.bluetooth.BluetoothGatt;

/** Callback for the connection events of the library. */
public interface IBluetoothEventCallback {
    void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status);
}
