/*
 * Handler callback that sends each message to one of three static runners, selected once by the
 * constructor's type. Type 0 goes to this package's RcspDataHandler.runMessage, type 1 to the OTA
 * library's handler, and anything else to DataHandlerModify.
 */
package com.jieli.bluetooth.tool.handler;

import android.os.Handler;
import android.os.Message;

import com.jieli.jl_rcsp.tool.datahandles.DataHandlerModify;

public final class HandlerCallbackDispatch implements Handler.Callback {
    public final int type;

    public HandlerCallbackDispatch(int i) {
        this.type = i;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        switch (this.type) {
            case 0:
                return RcspDataHandler.runMessage(message);
            case 1:
                return com.jieli.jl_bt_ota.tool.data_handler.RcspDataHandler.handleRunnableMessage(message);
            default:
                return DataHandlerModify.dispatchRunnableMessage(message);
        }
    }
}
