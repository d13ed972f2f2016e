// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothGatt;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import java.util.List;
import java.util.UUID;

/** Hands connection events to each registered callback. */
public class BluetoothEventCbManager {
    public static void f(BluetoothGatt gatt, int interval, int latency, int timeout, int status, IBluetoothEventCallback callback) {
        callback.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }

    public static void notifyBleData(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, IBluetoothEventCallback callback) {
        callback.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
    }

    public static void notifyBleDataStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status, IBluetoothEventCallback callback) {
        callback.onBleWriteStatus(device, serviceUuid, characteristicUuid, data, status);
    }

    public static void s(BluetoothDevice device, int channel, List items, IBluetoothEventCallback callback) {
        callback.onChannelItems(device, channel, items);
    }

    public static void notifyDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage, IBluetoothEventCallback callback) {
        callback.onDiscovery(device, bleScanMessage);
    }

    public static void notifyShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage, IBluetoothEventCallback callback) {
        callback.onShowDialog(device, bleScanMessage);
    }

    public static void notifyError(ErrorInfo error, IBluetoothEventCallback callback) {
        callback.onError(error);
    }

    public static void notifyBondStatus(BluetoothDevice device, int status, IBluetoothEventCallback callback) {
        callback.onBondStatus(device, status);
    }

    public static void notifyConnection(BluetoothDevice device, int status, IBluetoothEventCallback callback) {
        callback.onConnection(device, status);
    }

    public static void notifyA2dpStatus(BluetoothDevice device, int status, IBluetoothEventCallback callback) {
        callback.onA2dpStatus(device, status);
    }

    public static void notifyHfpStatus(BluetoothDevice device, int status, IBluetoothEventCallback callback) {
        callback.onHfpStatus(device, status);
    }

    public static void notifyBleConnection(BluetoothDevice device, int status, IBluetoothEventCallback callback) {
        callback.onBleConnection(device, status);
    }

    public static void notifyEdrConnection(BluetoothDevice device, int status, IBluetoothEventCallback callback) {
        callback.onEdrConnection(device, status);
    }
}
