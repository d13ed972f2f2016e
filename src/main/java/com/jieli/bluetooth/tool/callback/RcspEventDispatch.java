/*
 * Delivers a device plus a boolean flag to one listener, with type choosing the target on each of
 * two entry points. In onCallback, type 0 goes to RCSP flag listeners and any other type to TWS
 * listeners. In onPost, type 2 goes to OnRcspCallback and any other type to jl_rcsp event
 * listeners. A single type therefore maps differently per path: for example, 1 reaches TWS
 * listeners through onCallback but the jl_rcsp flag event through onPost.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.ITwsEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;
import com.jieli.jl_rcsp.tool.callback.RcspCallbackManager;

public final class RcspEventDispatch implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {
    public final int type;
    public final BluetoothDevice device;
    public final boolean flag;

    @Override
    public void onCallback(Object obj) {
        switch (this.type) {
            case 0:
                RcspEventListenerManager.notifyFlagChange(this.device, this.flag, (IRcspEventListener) obj);
                return;
            default:
                TwsEventListenerHelper.notifyTwsFlagChange(this.device, this.flag, (ITwsEventListener) obj);
                return;
        }
    }

    @Override
    public void onPost(Object obj) {
        switch (this.type) {
            // The switch here tests 2, while onCallback tests 0, so the two paths split the types
            // in different ways.
            case 2:
                RcspCallbackManager.notifyRcspFlagChange(this.device, this.flag, (OnRcspCallback) obj);
                return;
            default:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.notifyFlagEvent(this.device, this.flag, (OnRcspEventListener) obj);
                return;
        }
    }

    public RcspEventDispatch(BluetoothDevice bluetoothDevice, int i, boolean z) {
        this.type = i;
        this.device = bluetoothDevice;
        this.flag = z;
    }
}
