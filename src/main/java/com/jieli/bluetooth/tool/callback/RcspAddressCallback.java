/*
 * Holds a device and a string tag and forwards them unchanged to one of two listener families.
 * onCallback reaches IRcspEventListener through this package's RcspEventListenerManager, and
 * onPost reaches OnRcspEventListener through the same-named manager in jl_rcsp.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

public final class RcspAddressCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    public final BluetoothDevice device;
    public final String tag;

    public RcspAddressCallback(BluetoothDevice device, String tag) {
        this.device = device;
        this.tag = tag;
    }

    @Override
    public void onCallback(Object obj) {
        RcspEventListenerManager.dispatchTag(device, tag, (IRcspEventListener) obj);
    }

    @Override
    public void onPost(Object obj) {
        // Fully qualified because this package has its own RcspEventListenerManager class, which
        // onCallback uses.
        com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, tag, (OnRcspEventListener) obj);
    }
}
