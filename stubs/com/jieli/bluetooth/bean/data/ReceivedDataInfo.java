// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.data;

import android.bluetooth.BluetoothDevice;

/** Bytes received from a device. */
public class ReceivedDataInfo {
    private final BluetoothDevice device;
    private final byte[] data;

    public ReceivedDataInfo(BluetoothDevice device, byte[] data) {
        this.device = device;
        this.data = data;
    }

    public BluetoothDevice getDevice() { return device; }
    public byte[] getData() { return data; }
}
