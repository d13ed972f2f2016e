/*
 * Delivers one raw-data event, made of a device, a long value and a byte array, to a listener. Two
 * entry points serve two listener families. onCallback targets this package's IRcspEventListener.
 * onPost targets the jl_rcsp OnRcspEventListener. Both pass the same fields in the order device,
 * value, data.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

public final class RawDataCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {
    public final BluetoothDevice device;
    public final byte[] data;
    public final long value;

    @Override
    public void onCallback(Object obj) {
        RcspEventListenerManager.notifyRawData(this.device, this.value, this.data, (IRcspEventListener) obj);
    }

    @Override
    public void onPost(Object obj) {
        com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.notifyRawDataEvent(this.device, this.value, this.data, (OnRcspEventListener) obj);
    }

    public RawDataCallback(BluetoothDevice bluetoothDevice, long j, byte[] bArr) {
        this.device = bluetoothDevice;
        this.value = j;
        // The array reference is stored as given, so later changes by the caller show in every
        // delivery.
        this.data = bArr;
    }
}
