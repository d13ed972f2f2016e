/*
 * Carries a pair of boolean flags, enable and force, for either an adapter status change or a
 * discovery status change, and delivers them to listeners from three listener families. Two entry
 * points read the same callbackType. onCallback handles codes 0–9 for the bluetooth and
 * bluetooth_connect listener types, and onHandle handles codes 10–12 plus a default for the
 * jl_bt_ota types. The caller must invoke the entry point that matches the code it built the
 * object with, because each switch sends unmatched codes into its own default branch.
 */
package com.jieli.bluetooth.impl.callback;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDevicePairListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDiscoveryListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.BtManagerCallbackHelper;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;
import com.jieli.bluetooth_connect.tool.BtDiscoveryCbManager;
import com.jieli.bluetooth_connect.tool.BtPairEventCbManager;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.tool.callback.BtAssistantCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BtEventCallbackHelper;

/**
 * @ClassName: DeviceFlagCallback
 * @Description: 设备布尔值回调对象
 */
public final class DeviceFlagCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl, BaseCallbackHelper.ICallbackHandler {
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;
    public final boolean enable;
    public final boolean force;

    /**
     * No BluetoothDevice is stored: only the two flags and the code travel to the listener.
     */
    public DeviceFlagCallback(int callbackType, boolean enable, boolean force) {
        this.callbackType = callbackType;
        this.enable = enable;
        this.force = force;
    }

    @Override
    public void onCallback(Object callback) {
        // Adapter status goes out for 0, 3, 5, 6 and the default, and discovery status for 1, 2,
        // 4, 7 and 8. The pairs 2/3, 4/5 and 6/7 each share a listener type but swap which of the
        // two events they report.
        switch (callbackType) {
            case 0:
                OnBtDevicePairListenerHelper.notifyAdapterStatus(enable, force, (OnBtDevicePairListener) callback);
                break;
            case 1:
                OnBtDiscoveryListenerHelper.notifyDiscoveryStatusChange(enable, force, (OnBtDiscoveryListener) callback);
                break;
            case 2:
                BluetoothCallbackManager.notifyDiscoveryStatus(enable, force, (IBluetoothCallback) callback);
                break;
            case 3:
                BluetoothCallbackManager.notifyAdapterStatus(enable, force, (IBluetoothCallback) callback);
                break;
            case 4:
                BtManagerCallbackHelper.notifyDiscoveryStatus(enable, force, (IBluetoothEventListener) callback);
                break;
            case 5:
                BtManagerCallbackHelper.notifyAdapterStatus(enable, force, (IBluetoothEventListener) callback);
                break;
            case 6:
                BluetoothEventCbManager.notifyAdapterStatus(enable, force, (IBluetoothEventCallback) callback);
                break;
            case 7:
                BluetoothEventCbManager.notifyDiscoveryStatus(enable, force, (IBluetoothEventCallback) callback);
                break;
            case 8:
                BtDiscoveryCbManager.notifyDiscoveryStatus(enable, force, (com.jieli.bluetooth_connect.interfaces.listener.OnBtDiscoveryListener) callback);
                break;
            default:
                // Reached for 9 and for any other unmatched value. A code of 10 or above passed to
                // onCallback therefore reports adapter status to a bluetooth_connect pair listener
                // instead of reaching the jl_bt_ota types.
                BtPairEventCbManager.notifyAdapterStatus(enable, force, (com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener) callback);
                break;
        }
    }

    @Override
    public void onHandle(Object callback) {
        // Codes 10 and 12 report adapter status, while 11 and the default report discovery status.
        // Codes 10 and 11 expect an OnBtAssistantCallback, and 12 and every other value expect the
        // jl_bt_ota IBluetoothCallback.
        switch (callbackType) {
            case 10:
                BtAssistantCallbackManager.notifyAdapterStatus(enable, force, (OnBtAssistantCallback) callback);
                break;
            case 11:
                BtAssistantCallbackManager.notifyDiscoveryStatus(enable, force, (OnBtAssistantCallback) callback);
                break;
            case 12:
                BtEventCallbackHelper.notifyAdapterStatus(enable, force, (com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback) callback);
                break;
            default:
                // Codes 0–9 that reach onHandle end here and are reported as a discovery status
                // change.
                BtEventCallbackHelper.notifyDiscoveryStatus(enable, force, (com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback) callback);
                break;
        }
    }
}
