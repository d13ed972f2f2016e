/*
 * Carries a device and two integers and delivers them to listeners from the bluetooth,
 * bluetooth_connect, jl_bt_ota and jl_rcsp packages. Three entry points share the fields.
 * onCallback switches on callbackType over codes 0–3 plus a default. onHandle and onPost each have
 * one fixed target and ignore callbackType entirely, so the code only matters on the onCallback
 * path.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth.tool.callback.RcspEventListenerManager;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.tool.callback.BtEventCallbackHelper;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

/**
 * @ClassName: DeviceIntPairCallback
 * @Description: 设备两个整型参数的回调对象
 */
public final class DeviceIntPairCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl, BaseCallbackHelper.ICallbackHandler,
        BaseCallbackManager.CallbackImpl {
    public final BluetoothDevice device;
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;
    /**
     * Both values are passed through unchanged and in the same order, param1 then param2, to every
     * target.
     */
    public final int param1;
    public final int param2;

    public DeviceIntPairCallback(BluetoothDevice device, int param1, int param2, int callbackType) {
        this.callbackType = callbackType;
        this.device = device;
        this.param1 = param1;
        this.param2 = param2;
    }

    @Override
    public void onCallback(Object callback) {
        // Codes 0 and 3 send to a BLE listener of either package as BLE ints, 1 to an
        // IBluetoothCallback, and 2 to an IRcspEventListener. Any other value goes to an
        // IBluetoothEventCallback.
        switch (callbackType) {
            case 0:
                OnBtBleListenerHelper.notifyBleInts(device, param1, param2, (OnBtBleListener) callback);
                break;
            case 1:
                BluetoothCallbackManager.notifyDeviceInts(device, param1, param2, (IBluetoothCallback) callback);
                break;
            case 2:
                RcspEventListenerManager.notifyDeviceInts(device, param1, param2, (IRcspEventListener) callback);
                break;
            case 3:
                BleEventCbManager.notifyBleInts(device, param1, param2, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) callback);
                break;
            default:
                BluetoothEventCbManager.notifyDeviceInts(device, param1, param2, (IBluetoothEventCallback) callback);
                break;
        }
    }

    @Override
    public void onHandle(Object callback) {
        // callbackType is not consulted, so the object's code has no effect on this path. The
        // listener must be a jl_bt_ota IBluetoothCallback.
        BtEventCallbackHelper.notifyDeviceInts(device, param1, param2, (com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback) callback);
    }

    @Override
    public void onPost(Object callback) {
        // Also ignores callbackType and targets the jl_rcsp OnRcspEventListener through that
        // library's RcspEventListenerManager. That class is separate from the bluetooth package's
        // class of the same name used in case 2.
        com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.notifyDeviceInts(device, param1, param2, (OnRcspEventListener) callback);
    }

}
