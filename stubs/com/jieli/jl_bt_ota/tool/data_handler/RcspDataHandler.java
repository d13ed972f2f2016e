// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.tool.data_handler;

import android.os.Message;
import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;

/** The OTA library's command queue; its work handler runs the Runnables posted to it. */
public class RcspDataHandler {
    public static boolean handleRunnableMessage(Message message) {
        if (message.obj instanceof Runnable) {
            ((Runnable) message.obj).run();
        }
        return true;
    }

    /** Hands a failed command's error to its callback. */
    public static void e(RcspDataHandler handler, CommandCallback callback, BaseError error, SendDataInfo info) {
        if (callback != null) {
            callback.onErrCode(error);
        }
    }
}
