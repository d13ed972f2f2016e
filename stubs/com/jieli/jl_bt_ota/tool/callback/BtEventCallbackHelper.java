// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

/** Hands Bluetooth events to the OTA library's callbacks. */
public class BtEventCallbackHelper {
    /** An error of the link. */
    public static void l(BaseError error, IBluetoothCallback callback) {
        if (callback != null) callback.onError(error);
    }

    public static void notifyConnection(BluetoothDevice device, int status, IBluetoothCallback callback) {
        callback.onConnection(device, status);
    }

    public static void notifyBondStatus(BluetoothDevice device, int status, IBluetoothCallback callback) {
        callback.onBondStatus(device, status);
    }

    public static void notifyA2dpStatus(BluetoothDevice device, int status, IBluetoothCallback callback) {
        callback.onA2dpStatus(device, status);
    }

    public static void notifyHfpStatus(BluetoothDevice device, int status, IBluetoothCallback callback) {
        callback.onHfpStatus(device, status);
    }
}
