// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.interfaces.listener;

import android.bluetooth.BluetoothDevice;

/** Listener for pairing. */
public interface OnBtDevicePairListener {
    void onPairStatus(BluetoothDevice device, int status);
}
