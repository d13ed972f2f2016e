// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.model.data;

import android.bluetooth.BluetoothDevice;

/** One OTA command on its way to a device. */
public class SendDataInfo {
    private final BluetoothDevice device;
    private final byte[] data;

    public SendDataInfo(BluetoothDevice device, byte[] data) {
        this.device = device;
        this.data = data;
    }

    public BluetoothDevice getDevice() { return device; }
    public byte[] getData() { return data; }
}
