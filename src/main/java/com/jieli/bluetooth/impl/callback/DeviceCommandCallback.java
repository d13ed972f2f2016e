/*
 * Carries one device command event and delivers it to a single listener object. The device, the
 * command and a numeric callbackType are fixed at construction. onCallback then casts the untyped
 * listener to the interface that callbackType implies and passes all three to the matching static
 * notify method, so the same event object can be handed to each registered listener in turn.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.BtManagerCallbackHelper;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;

/**
 * @ClassName: DeviceCommandCallback
 * @Description: 设备命令回调对象
 */
public final class DeviceCommandCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler {
    public final BluetoothDevice device;
    public final CommandBase command;
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;

    public DeviceCommandCallback(BluetoothDevice device, CommandBase command, int callbackType) {
        this.callbackType = callbackType;
        this.device = device;
        this.command = command;
    }

    @Override
    public void onCallback(Object callback) {
        // Codes 0–2 expect an OnRcspCallback, 3–4 an IBluetoothCallback, and 5 plus every other
        // value an IBluetoothEventListener. A listener of another type makes the cast throw
        // ClassCastException.
        switch (callbackType) {
            case 0:
                OnRcspCallbackManager.notifyRcspCommand(device, command, (OnRcspCallback) callback);
                break;
            case 1:
                OnRcspCallbackManager.notifyRcspCommandDirect(device, command, (OnRcspCallback) callback);
                break;
            case 2:
                OnRcspCallbackManager.notifyRcspDataCmd(device, command, (OnRcspCallback) callback);
                break;
            case 3:
                BluetoothCallbackManager.notifyCommandDirect(device, command, (IBluetoothCallback) callback);
                break;
            case 4:
                BluetoothCallbackManager.notifyCommand(device, command, (IBluetoothCallback) callback);
                break;
            case 5:
                BtManagerCallbackHelper.notifyCommand(device, command, (IBluetoothEventListener) callback);
                break;
            default:
                // Any code outside 0–4, negatives included, lands here together with 5.
                BtManagerCallbackHelper.notifyCommandDirect(device, command, (IBluetoothEventListener) callback);
                break;
        }
    }
}
