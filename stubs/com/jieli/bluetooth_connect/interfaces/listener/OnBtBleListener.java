// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.interfaces.listener;

import android.bluetooth.BluetoothGatt;

/** Listener for GATT events of the BLE link. */
public interface OnBtBleListener {
    void onServiceChanged(BluetoothGatt gatt);
}
