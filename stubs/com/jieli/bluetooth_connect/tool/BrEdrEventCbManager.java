// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth_connect.interfaces.listener.OnBrEdrListener;

/** Hands BR/EDR link states to each listener. */
public class BrEdrEventCbManager {
    public static void notifyA2dpStatus(BluetoothDevice device, int status, OnBrEdrListener listener) {
        listener.onA2dpStatus(device, status);
    }

    public static void notifyHfpStatus(BluetoothDevice device, int status, OnBrEdrListener listener) {
        listener.onHfpStatus(device, status);
    }

    public static void notifyBrEdrConnection(BluetoothDevice device, int status, OnBrEdrListener listener) {
        listener.onBrEdrConnection(device, status);
    }
}
