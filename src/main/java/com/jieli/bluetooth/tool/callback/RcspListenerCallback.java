/*
 * Holds a device and a list and forwards them either to one of three IRcspEventListener dispatch
 * methods from onCallback or to one of three jl_rcsp RcspEventListenerManager methods from onPost.
 * Type chooses the target in both. The two switches use different numbers: onCallback matches 0
 * and 1, onPost matches 3 and 4, and each sends anything else to its default.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

import java.util.List;

public final class RcspListenerCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    // selects which notification this handler delivers
    public final int type;
    public final BluetoothDevice device;
    /**
     * Raw List, stored as given; the element type is left to the receiving dispatch methods.
     */
    public final List items;

    public RcspListenerCallback(BluetoothDevice device, int type, List items) {
        this.type = type;
        this.device = device;
        this.items = items;
    }
    /**
     * Type 0 goes to dispatchListUpdate and 1 goes to dispatchListChange. Any other value,
     * including the 3 or 4 that onPost matches, goes to dispatchListResult.
     */
    @Override
    public void onCallback(Object obj) {
        switch (type) {
            case 0:
                RcspEventListenerManager.dispatchListUpdate(device, items, (IRcspEventListener) obj);
                break;
            case 1:
                RcspEventListenerManager.dispatchListChange(device, items, (IRcspEventListener) obj);
                break;
            default:
                RcspEventListenerManager.dispatchListResult(device, items, (IRcspEventListener) obj);
                break;
        }
    }

    /**
     * Type 3 calls a and 4 calls c. Every other value, such as 0, 1 or 2, calls b.
     */
    @Override
    public void onPost(Object obj) {
        switch (type) {
            case 3:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, items, (OnRcspEventListener) obj);
                break;
            case 4:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.c(device, items, (OnRcspEventListener) obj);
                break;
            default:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.b(device, items, (OnRcspEventListener) obj);
                break;
        }
    }
}
