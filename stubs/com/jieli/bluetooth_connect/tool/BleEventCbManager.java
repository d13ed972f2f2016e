// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener;
import android.bluetooth.BluetoothDevice;
import java.util.UUID;

/** Hands GATT events to BLE listeners. */
public class BleEventCbManager {
    /** The GATT services of the link changed. */
    public static void u(BluetoothGatt gatt, OnBtBleListener listener) {
        if (listener != null) listener.onServiceChanged(gatt);
    }

    public static void h(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener listener) {
        listener.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    public static void n(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener listener) {
        listener.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    public static void b(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    public static void g(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    public static void l(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener listener) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    public static void a(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener listener) {
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    public static void k(BluetoothGatt gatt, int interval, int latency, int timeout, int status, OnBtBleListener listener) {
        listener.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }

    public static void f(BluetoothGatt gatt, int status, OnBtBleListener listener) {
        listener.onServicesDiscovered(gatt, status);
    }

    public static void o(BluetoothGatt gatt, int status, OnBtBleListener listener) {
        listener.onReliableWriteCompleted(gatt, status);
    }

    public static void t(BluetoothGatt gatt, int status, int newState, OnBtBleListener listener) {
        listener.onConnectionStateChange(gatt, status, newState);
    }

    public static void i(BluetoothGatt gatt, int mtu, int status, OnBtBleListener listener) {
        listener.onMtuChanged(gatt, mtu, status);
    }

    public static void p(BluetoothGatt gatt, int rssi, int status, OnBtBleListener listener) {
        listener.onReadRemoteRssi(gatt, rssi, status);
    }

    public static void c(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, OnBtBleListener listener) {
        listener.onCharacteristicChanged(gatt, characteristic);
    }

    public static void notifyBleData(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, OnBtBleListener listener) {
        listener.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
    }

    public static void notifyBleDataStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status, OnBtBleListener listener) {
        listener.onBleWriteStatus(device, serviceUuid, characteristicUuid, data, status);
    }
}
