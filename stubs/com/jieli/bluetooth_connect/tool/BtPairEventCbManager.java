// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener;

/** Hands pairing states to each listener. */
public class BtPairEventCbManager {
    public static void notifyPairStatus(BluetoothDevice device, int status, OnBtDevicePairListener listener) {
        listener.onPairStatus(device, status);
    }
}
