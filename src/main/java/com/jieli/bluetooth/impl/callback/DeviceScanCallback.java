/*
 * Carries a discovered device and its BLE scan message and passes them to one listener.
 * callbackType chooses both the listener interface and whether the event is a plain discovery
 * result or a request to show a product dialog. onCallback casts the listener and calls the
 * matching static helper.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDiscoveryListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.BtManagerCallbackHelper;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;

/**
 * @ClassName: DeviceScanCallback
 * @Description: 设备发现回调对象
 */
public final class DeviceScanCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler {
    public final BluetoothDevice device;
    public final BleScanMessage scanMessage;
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;

    public DeviceScanCallback(BluetoothDevice device, BleScanMessage scanMessage, int callbackType) {
        this.callbackType = callbackType;
        this.device = device;
        this.scanMessage = scanMessage;
    }

    @Override
    public void onCallback(Object callback) {
        // The cases are listed out of numeric order, but a switch matches by value. Codes 0, 2 and
        // the default report a discovered device, while 1, 3 and 4 ask for a product dialog. Codes
        // 0–1 expect an OnBtDiscoveryListener, 2–3 an IBluetoothCallback, and 4 and every other
        // value an IBluetoothEventListener.
        switch (callbackType) {
            case 0:
                OnBtDiscoveryListenerHelper.notifyDiscoveryDevice(device, scanMessage, (OnBtDiscoveryListener) callback);
                break;
            case 2:
                BluetoothCallbackManager.notifyDiscoveryDevice(device, scanMessage, (IBluetoothCallback) callback);
                break;
            case 3:
                BluetoothCallbackManager.notifyShowProductDialog(device, scanMessage, (IBluetoothCallback) callback);
                break;
            case 4:
                BtManagerCallbackHelper.notifyShowProductDialog(device, scanMessage, (IBluetoothEventListener) callback);
                break;
            case 1:
                OnBtDiscoveryListenerHelper.notifyShowProductDialog(device, scanMessage, (OnBtDiscoveryListener) callback);
                break;
            default:
                // Reached for 5 and for any other value outside 0–4.
                BtManagerCallbackHelper.notifyDiscoveryDevice(device, scanMessage, (IBluetoothEventListener) callback);
                break;
        }
    }
}
