// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public interface IBluetoothOperation {
    boolean checkDeviceIsCertify(BluetoothDevice device);

    BluetoothDevice getConnectingDevice();

    boolean disconnectBLEDevice(BluetoothDevice device);

    boolean registerBluetoothCallback(IBluetoothCallback callback);

    boolean unregisterBluetoothCallback(IBluetoothCallback callback);

    BluetoothGatt getDeviceGatt(BluetoothDevice device);
}
