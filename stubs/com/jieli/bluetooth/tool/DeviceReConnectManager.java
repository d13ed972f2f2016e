// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice;

/** Reconnects to the device of a history record. */
public class DeviceReConnectManager {
    public volatile HistoryBluetoothDevice reconnectDevice;

    /** Starts reconnecting to the device. */
    public void b(HistoryBluetoothDevice device) {
        reconnectDevice = device;
    }
}
