/*
 * Wraps a device error so it can be delivered to one listener at a time. callbackType 0 routes it
 * as a pairing error to an OnBtDevicePairListener, and any other value routes it as an RCSP error
 * to an OnRcspCallback.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDevicePairListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;

/**
 * @ClassName: DeviceErrorCallback
 * @Description: 设备错误回调
 */
public final class DeviceErrorCallback implements BaseCbManager.CallbackImpl {
    public final BluetoothDevice device;
    public final BaseError error;
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;

    public DeviceErrorCallback(BluetoothDevice device, BaseError error, int callbackType) {
        this.callbackType = callbackType;
        this.device = device;
        this.error = error;
    }

    @Override
    public void onCallback(Object callback) {
        // Only 0 is matched explicitly. Every other value, such as 1 or -1, selects the RCSP path,
        // and the cast throws ClassCastException if the listener is not an OnRcspCallback.
        switch (callbackType) {
            case 0:
                OnBtDevicePairListenerHelper.notifyPairError(device, error, (OnBtDevicePairListener) callback);
                break;
            default:
                OnRcspCallbackManager.notifyRcspError(device, error, (OnRcspCallback) callback);
                break;
        }
    }
}
