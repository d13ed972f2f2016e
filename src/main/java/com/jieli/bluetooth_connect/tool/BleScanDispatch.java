/*
 * Carries one scanned device, its scan message and a type code. When its owner calls onCallback
 * with a listener, it forwards the device and message to the static notify method chosen by that
 * code, on either the event callback manager or the discovery callback manager.
 */
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDiscoveryListener;

/**
 * Forwards a scanned device and its scan message to the listener method selected by type.
 */
public final class BleScanDispatch implements BaseCbManager.CallbackImpl {

    public final BluetoothDevice device;
    public final BleScanMessage message;
    /**
     * Selects the target in onCallback: 0 and 1 go to IBluetoothEventCallback methods, while 2 and
     * every other value go to OnBtDiscoveryListener methods.
     */
    public final int type;

    public BleScanDispatch(BluetoothDevice device, BleScanMessage message, int type) {
        this.type = type;
        this.device = device;
        this.message = message;
    }

    @Override
    public final void onCallback(Object callback) {
        switch (type) {
            case 0:
                BluetoothEventCbManager.notifyDiscovery(device, message, (IBluetoothEventCallback) callback);
                break;
            case 1:
                BluetoothEventCbManager.notifyShowDialog(device, message, (IBluetoothEventCallback) callback);
                break;
            case 2:
                BtDiscoveryCbManager.notifyDiscovery(device, message, (OnBtDiscoveryListener) callback);
                break;
            default:
                BtDiscoveryCbManager.notifyShowProductDialog(device, message, (OnBtDiscoveryListener) callback);
                break;
        }
    }
}
