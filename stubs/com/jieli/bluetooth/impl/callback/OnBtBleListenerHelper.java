// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import android.bluetooth.BluetoothDevice;
import java.util.UUID;

/** Hands GATT events to each BLE listener. */
public class OnBtBleListenerHelper {
    public static void b(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    public static void a(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    public static void a(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener listener) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    public static void a(BluetoothGatt gatt, int interval, int latency, int timeout, int status, OnBtBleListener listener) {
        listener.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }

    public static void a(BluetoothGatt gatt, int status, OnBtBleListener listener) {
        listener.onServicesDiscovered(gatt, status);
    }

    public static void b(BluetoothGatt gatt, int status, OnBtBleListener listener) {
        listener.onReliableWriteCompleted(gatt, status);
    }

    public static void a(BluetoothGatt gatt, int status, int newState, OnBtBleListener listener) {
        listener.onConnectionStateChange(gatt, status, newState);
    }

    public static void b(BluetoothGatt gatt, int mtu, int status, OnBtBleListener listener) {
        listener.onMtuChanged(gatt, mtu, status);
    }

    public static void a(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, OnBtBleListener listener) {
        listener.onCharacteristicChanged(gatt, characteristic);
    }

    public static void notifyBleData(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, OnBtBleListener listener) {
        listener.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
    }

    public static void notifyBleDataStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status, OnBtBleListener listener) {
        listener.onBleWriteStatus(device, serviceUuid, characteristicUuid, data, status);
    }
}
