// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;

/** Callback for the link states the OTA library watches. */
public interface OnBtAssistantCallback {
    void onConnection(BluetoothDevice device, int status);

    void onBondStatus(BluetoothDevice device, int status);

    void onA2dpStatus(BluetoothDevice device, int status);
}
