// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import java.util.UUID;
import java.util.List;

public interface IBluetoothCallback {
    void onBleConnection(BluetoothDevice device, int status);

    void onDeviceData(BluetoothDevice device, byte[] data);

    void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data);

    void onSppDataNotification(BluetoothDevice device, byte[] data);

    void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status);

    void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status);

    /** The items a device reported on a channel. */
    void onChannelItems(BluetoothDevice device, int channel, List items);
}
