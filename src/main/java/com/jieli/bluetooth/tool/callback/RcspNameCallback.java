/*
 * Captures a device, a boolean and a string and hands the same three values on unchanged.
 * onCallback sends them to an IRcspEventListener, and onPost sends them to an OnRcspEventListener
 * through jl_rcsp's RcspEventListenerManager.a. Neither method branches.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

public final class RcspNameCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    public final BluetoothDevice device;
    public final boolean flag;
    public final String key;

    public RcspNameCallback(BluetoothDevice device, boolean flag, String key) {
        this.device = device;
        this.flag = flag;
        this.key = key;
    }

    @Override
    public void onCallback(Object obj) {
        RcspEventListenerManager.dispatchFlagAndKey(device, flag, key, (IRcspEventListener) obj);
    }

    @Override
    public void onPost(Object obj) {
        // Fully qualified to keep it apart from this package's RcspEventListenerManager, which
        // onCallback uses.
        com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, flag, key, (OnRcspEventListener) obj);
    }
}
