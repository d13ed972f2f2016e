// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothGatt;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener;

/** Hands GATT events to BLE listeners. */
public class BleEventCbManager {
    /** The GATT services of the link changed. */
    public static void u(BluetoothGatt gatt, OnBtBleListener listener) {
        if (listener != null) listener.onServiceChanged(gatt);
    }
}
