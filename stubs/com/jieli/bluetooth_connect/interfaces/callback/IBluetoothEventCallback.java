// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.interfaces.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import java.util.List;
import java.util.UUID;

/** Callback for the connection events of the library. */
public interface IBluetoothEventCallback {
    void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status);

    void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data);

    void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status);

    /** The items a device reported on a channel. */
    void onChannelItems(BluetoothDevice device, int channel, List items);

    void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage);

    /** A scanned device asks for its product dialog. */
    void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage);

    void onError(ErrorInfo error);

    void onBondStatus(BluetoothDevice device, int status);

    void onConnection(BluetoothDevice device, int status);

    void onA2dpStatus(BluetoothDevice device, int status);

    void onHfpStatus(BluetoothDevice device, int status);

    void onBleConnection(BluetoothDevice device, int status);

    void onEdrConnection(BluetoothDevice device, int status);
}
