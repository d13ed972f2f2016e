// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothDevice;
import java.util.UUID;

/** Listener for the GATT events of the BLE link (the shapes of BluetoothGattCallback). */
public interface OnBtBleListener {
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data);

    void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status);
}
