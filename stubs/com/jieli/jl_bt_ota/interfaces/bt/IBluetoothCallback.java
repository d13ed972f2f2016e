// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.interfaces.bt;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IBluetoothCallback {
    void onError(BaseError error);

    void onConnection(BluetoothDevice device, int status);

    void onBondStatus(BluetoothDevice device, int status);

    void onA2dpStatus(BluetoothDevice device, int status);

    void onHfpStatus(BluetoothDevice device, int status);
}
