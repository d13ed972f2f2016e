// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.interfaces.listener;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;

/** Listener for device discovery. */
public interface OnBtDiscoveryListener {
    void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage);

    void onShowProductDialog(BluetoothDevice device, BleScanMessage bleScanMessage);

    void onDiscoveryError(ErrorInfo error);
}
