/*
 * Holds one error and a type code, and when onCallback runs with a listener, hands the error to
 * either the event callback manager or the discovery callback manager.
 */
package com.jieli.bluetooth_connect.tool;

import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDiscoveryListener;

/**
 * Forwards an error to the listener selected by type.
 */
public final class ErrorDispatch implements BaseCbManager.CallbackImpl {

    public final ErrorInfo error;
    public final int type;

    public ErrorDispatch(ErrorInfo errorInfo, int type) {
        this.type = type;
        this.error = errorInfo;
    }

    @Override
    public final void onCallback(Object callback) {
        switch (type) {
            case 0:
                BluetoothEventCbManager.notifyError(error, (IBluetoothEventCallback) callback);
                break;
            // Any type other than 0 lands here, so the listener must be an OnBtDiscoveryListener
            // or the cast throws ClassCastException.
            default:
                BtDiscoveryCbManager.notifyDiscoveryError(error, (OnBtDiscoveryListener) callback);
                break;
        }
    }
}
