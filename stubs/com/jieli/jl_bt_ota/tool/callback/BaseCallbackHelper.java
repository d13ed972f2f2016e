// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.tool.callback;

public class BaseCallbackHelper {
    public interface ICallbackHandler {
        void onHandle(Object callback);
    }
}
