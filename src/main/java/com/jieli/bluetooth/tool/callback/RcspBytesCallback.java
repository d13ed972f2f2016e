/*
 * Carries a device, a channel and a byte payload. onCallback always sends them to
 * dispatchChannelPayload for an IRcspEventListener and ignores type. onPost uses type to choose
 * between two jl_rcsp RcspEventListenerManager entry points for an OnRcspEventListener.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

public final class RcspBytesCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    // selects which notification onPost delivers
    public final int type;
    public final int channel;
    public final BluetoothDevice device;
    /**
     * Kept by reference as passed to the constructor, with no copy made.
     */
    public final byte[] payload;

    public RcspBytesCallback(BluetoothDevice device, int channel, int type, byte[] payload) {
        this.type = type;
        this.device = device;
        this.channel = channel;
        this.payload = payload;
    }

    @Override
    public void onCallback(Object obj) {
        RcspEventListenerManager.dispatchChannelPayload(device, channel, payload, (IRcspEventListener) obj);
    }

    /**
     * Type 1 calls method a. Every other value, including 0, calls method b, so the default branch
     * runs unless type is exactly 1.
     */
    @Override
    public void onPost(Object obj) {
        switch (type) {
            case 1:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, channel, payload, (OnRcspEventListener) obj);
                break;
            default:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.b(device, channel, payload, (OnRcspEventListener) obj);
                break;
        }
    }
}
