// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/** Listener for the GATT events of the BLE link (the shapes of BluetoothGattCallback). */
public interface OnBtBleListener {
    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status);

    void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
