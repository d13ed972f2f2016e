// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import java.util.UUID;
import java.util.List;

/** No-op base for Bluetooth callbacks. */
public class BluetoothCallbackImpl implements IBluetoothCallback {
    @Override
    public void onBleConnection(BluetoothDevice device, int status) {
    }

    @Override
    public void onDeviceData(BluetoothDevice device, byte[] data) {
    }

    @Override
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
    }

    @Override
    public void onSppDataNotification(BluetoothDevice device, byte[] data) {
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
    }

    @Override
    public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status) {
    }

    @Override
    public void onChannelItems(BluetoothDevice device, int channel, List items) {
    }
}
