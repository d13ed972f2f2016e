// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.tool.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;

/** Hands GATT events to each BLE listener. */
public class BtBleCallbackManager {
    public static void c(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value, OnBtBleListener listener) {
        listener.onDescriptorRead(gatt, descriptor, status, value);
    }

    public static void m(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status, OnBtBleListener listener) {
        listener.onCharacteristicRead(gatt, characteristic, value, status);
    }

    public static void j(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener listener) {
        listener.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    public static void n(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener listener) {
        listener.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    public static void h(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    public static void e(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    public static void o(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener listener) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    public static void l(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener listener) {
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    public static void p(BluetoothGatt gatt, int interval, int latency, int timeout, int status, OnBtBleListener listener) {
        listener.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }

    public static void k(BluetoothGatt gatt, int status, OnBtBleListener listener) {
        listener.onServicesDiscovered(gatt, status);
    }

    public static void d(BluetoothGatt gatt, int status, int newState, OnBtBleListener listener) {
        listener.onConnectionStateChange(gatt, status, newState);
    }

    public static void f(BluetoothGatt gatt, int mtu, int status, OnBtBleListener listener) {
        listener.onMtuChanged(gatt, mtu, status);
    }

    public static void i(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, OnBtBleListener listener) {
        listener.onCharacteristicChanged(gatt, characteristic, value);
    }

    public static void g(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, OnBtBleListener listener) {
        listener.onCharacteristicChanged(gatt, characteristic);
    }
}
