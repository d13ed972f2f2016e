// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface CommandCallback {
    void onCommandResponse(Object command);

    void onErrCode(BaseError error);
}
