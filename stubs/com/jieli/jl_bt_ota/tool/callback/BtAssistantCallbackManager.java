// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;

/** Hands link states to each assistant callback. */
public class BtAssistantCallbackManager {
    public static void notifyConnection(BluetoothDevice device, int status, OnBtAssistantCallback listener) {
        listener.onConnection(device, status);
    }

    public static void notifyBondStatus(BluetoothDevice device, int status, OnBtAssistantCallback listener) {
        listener.onBondStatus(device, status);
    }

    public static void notifyA2dpStatus(BluetoothDevice device, int status, OnBtAssistantCallback listener) {
        listener.onA2dpStatus(device, status);
    }
}
