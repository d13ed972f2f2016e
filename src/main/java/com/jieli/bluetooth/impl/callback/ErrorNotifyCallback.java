/*
 * Delivers an error that is not tied to a device to one listener, picking the listener interface
 * by callbackType. Code 0 reports it as a discovery error to an OnBtDiscoveryListener, 1 as a
 * general error to an IBluetoothCallback, and any other value goes to an IBluetoothEventListener.
 */
package com.jieli.bluetooth.impl.callback;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDiscoveryListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.BtManagerCallbackHelper;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;

/**
 * @ClassName: ErrorNotifyCallback
 * @Description: 错误回调
 */
public final class ErrorNotifyCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler {
    /**
     * Unlike DeviceErrorCallback, no BluetoothDevice accompanies the error.
     */
    public final BaseError error;
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;

    public ErrorNotifyCallback(BaseError error, int callbackType) {
        this.callbackType = callbackType;
        this.error = error;
    }

    @Override
    public void onCallback(Object callback) {
        switch (callbackType) {
            case 0:
                OnBtDiscoveryListenerHelper.notifyDiscoveryError(error, (OnBtDiscoveryListener) callback);
                break;
            case 1:
                BluetoothCallbackManager.notifyError(error, (IBluetoothCallback) callback);
                break;
            default:
                // Catches 2 and every unmatched value, including negatives. The cast throws
                // ClassCastException if the listener is of another type.
                BtManagerCallbackHelper.notifyError(error, (IBluetoothEventListener) callback);
                break;
        }
    }
}
