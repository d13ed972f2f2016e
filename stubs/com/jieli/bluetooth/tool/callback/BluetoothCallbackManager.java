// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothGatt;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import android.bluetooth.BluetoothDevice;
import java.util.List;
import java.util.UUID;

/** Hands Bluetooth events to each registered callback. */
public class BluetoothCallbackManager {
    public static void a(BluetoothGatt gatt, int interval, int latency, int timeout, int status, IBluetoothCallback callback) {
        callback.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }

    public static void notifyBleData(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, IBluetoothCallback callback) {
        callback.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
    }

    public static void notifyBleDataStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status, IBluetoothCallback callback) {
        callback.onBleWriteStatus(device, serviceUuid, characteristicUuid, data, status);
    }

    public static void dispatchChannelItems(BluetoothDevice device, int channel, List items, IBluetoothCallback callback) {
        callback.onChannelItems(device, channel, items);
    }
}
