// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDiscoveryListener;

/** Hands discovery events to each discovery listener. */
public class BtDiscoveryCbManager {
    public static void notifyDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage, OnBtDiscoveryListener listener) {
        listener.onDiscovery(device, bleScanMessage);
    }

    public static void notifyShowProductDialog(BluetoothDevice device, BleScanMessage bleScanMessage, OnBtDiscoveryListener listener) {
        listener.onShowProductDialog(device, bleScanMessage);
    }

    public static void notifyDiscoveryError(ErrorInfo error, OnBtDiscoveryListener listener) {
        listener.onDiscoveryError(error);
    }
}
