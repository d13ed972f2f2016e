/*
 * Carries a device and a float level and forwards both unchanged. onCallback sends them to
 * dispatchLevel for an IRcspEventListener, and onPost sends them to jl_rcsp
 * RcspEventListenerManager.a for an OnRcspEventListener.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

public final class RcspVolumeCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    public final BluetoothDevice device;
    /**
     * Passed through as received, with no range check or rounding applied in this class.
     */
    public final float level;

    public RcspVolumeCallback(BluetoothDevice device, float level) {
        this.device = device;
        this.level = level;
    }

    @Override
    public void onCallback(Object obj) {
        RcspEventListenerManager.dispatchLevel(device, level, (IRcspEventListener) obj);
    }

    @Override
    public void onPost(Object obj) {
        com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, level, (OnRcspEventListener) obj);
    }
}
