// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.tool.callback;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

/** Hands Bluetooth events to the OTA library's callbacks. */
public class BtEventCallbackHelper {
    /** An error of the link. */
    public static void l(BaseError error, IBluetoothCallback callback) {
        if (callback != null) callback.onError(error);
    }
}
