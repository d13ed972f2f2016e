/*
 * Packages a device, an int state and a type code so one object can be handed to three different
 * callback helpers, each driving it through its own entry point: onCallback, onHandle or onPost.
 * Each entry point switches on type over its own range and forwards device and state to one static
 * notify method, casting the supplied listener to the interface that method expects. The creator
 * must pick a type that matches the entry point that will be called, since any unlisted value
 * falls into that method's default branch.
 */
package com.jieli.bluetooth_connect.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.interfaces.listener.OnBrEdrListener;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener;
import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.tool.callback.BtAssistantCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BtEventCallbackHelper;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;
import com.jieli.jl_rcsp.tool.callback.RcspCallbackManager;
import com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager;

/**
 * Forwards a device and an int state to the listener method selected by type.
 */
public final class DeviceStateDispatch implements BaseCbManager.CallbackImpl, BaseCallbackHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    public final BluetoothDevice device;
    public final int state;
    /**
     * Codes 0 to 8 belong to onCallback, 10 to 15 to onHandle and 17 to 20 to onPost. Each
     * method's default branch takes every other value, so for instance 9 reaches the pair-status
     * branch only when onCallback runs.
     */
    public final int type;

    public DeviceStateDispatch(BluetoothDevice bluetoothDevice, int code, int type) {
        this.type = type;
        this.device = bluetoothDevice;
        this.state = code;
    }

    /**
     * Example: type 7 with state 2 calls BrEdrEventCbManager.notifyHfpStatus(device, 2, listener),
     * so the listener passed in must implement OnBrEdrListener or the cast throws
     * ClassCastException.
     */
    @Override
    public void onCallback(Object callback) {
        switch (type) {
            case 0:
                BluetoothEventCbManager.notifyBondStatus(device, state, (IBluetoothEventCallback) callback);
                break;
            case 1:
                BluetoothEventCbManager.notifyConnection(device, state, (IBluetoothEventCallback) callback);
                break;
            case 2:
                BluetoothEventCbManager.notifyA2dpStatus(device, state, (IBluetoothEventCallback) callback);
                break;
            case 3:
                BluetoothEventCbManager.notifyHfpStatus(device, state, (IBluetoothEventCallback) callback);
                break;
            case 4:
                BluetoothEventCbManager.notifyBleConnection(device, state, (IBluetoothEventCallback) callback);
                break;
            case 5:
                BluetoothEventCbManager.notifyEdrConnection(device, state, (IBluetoothEventCallback) callback);
                break;
            case 6:
                BrEdrEventCbManager.notifyA2dpStatus(device, state, (OnBrEdrListener) callback);
                break;
            case 7:
                BrEdrEventCbManager.notifyHfpStatus(device, state, (OnBrEdrListener) callback);
                break;
            case 8:
                BrEdrEventCbManager.notifyBrEdrConnection(device, state, (OnBrEdrListener) callback);
                break;
            // Reached by every type outside 0 to 8, including values meant for onHandle or onPost
            // if this method is called with them.
            default:
                BtPairEventCbManager.notifyPairStatus(device, state, (OnBtDevicePairListener) callback);
                break;
        }
    }

    /**
     * Codes 10 to 12 go to the assistant manager with an OnBtAssistantCallback, and 13 to 15 go to
     * the event helper with an IBluetoothCallback.
     */
    @Override
    public void onHandle(Object callback) {
        switch (type) {
            case 10:
                BtAssistantCallbackManager.notifyConnection(device, state, (OnBtAssistantCallback) callback);
                break;
            case 11:
                BtAssistantCallbackManager.notifyBondStatus(device, state, (OnBtAssistantCallback) callback);
                break;
            case 12:
                BtAssistantCallbackManager.notifyA2dpStatus(device, state, (OnBtAssistantCallback) callback);
                break;
            case 13:
                BtEventCallbackHelper.notifyConnection(device, state, (IBluetoothCallback) callback);
                break;
            case 14:
                BtEventCallbackHelper.notifyBondStatus(device, state, (IBluetoothCallback) callback);
                break;
            case 15:
                BtEventCallbackHelper.notifyA2dpStatus(device, state, (IBluetoothCallback) callback);
                break;
            // Reached by every type outside 10 to 15, so 16 lands here along with any out-of-range
            // value; the listener must be an IBluetoothCallback.
            default:
                BtEventCallbackHelper.notifyHfpStatus(device, state, (IBluetoothCallback) callback);
                break;
        }
    }

    @Override
    public void onPost(Object callback) {
        switch (type) {
            case 17:
                RcspCallbackManager.notifyConnectStateChange(device, state, (OnRcspCallback) callback);
                break;
            case 18:
                RcspEventListenerManager.notifyConnectStateChange(device, state, (OnRcspEventListener) callback);
                break;
            case 19:
                RcspEventListenerManager.notifyPlayModeChange(device, state, (OnRcspEventListener) callback);
                break;
            case 20:
                RcspEventListenerManager.notifyPhoneCallStatusChange(device, state, (OnRcspEventListener) callback);
                break;
            // Reached by every type outside 17 to 20; the listener must be an OnRcspEventListener
            // for the cast to succeed.
            default:
                RcspEventListenerManager.notifyDeviceModeChange(device, state, (OnRcspEventListener) callback);
                break;
        }
    }
}
