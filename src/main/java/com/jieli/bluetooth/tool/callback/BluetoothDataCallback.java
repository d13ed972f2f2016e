/*
 * Carries a byte array received for a device and delivers it to a listener. onCallback serves
 * Bluetooth-side listeners and uses type to choose among five dispatch routes. onPost ignores type
 * and hands the same device and bytes to RcspCallbackManager.a for an OnRcspCallback listener.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;
import com.jieli.jl_rcsp.tool.callback.RcspCallbackManager;

public final class BluetoothDataCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    // selects which notification this handler delivers
    public final int type;
    public final BluetoothDevice device;
    /**
     * Stored as passed in and not copied, so every call on this instance passes on the same array
     * object.
     */
    public final byte[] data;

    public BluetoothDataCallback(BluetoothDevice device, int type, byte[] data) {
        this.type = type;
        this.device = device;
        this.data = data;
    }

    /**
     * Types 0 to 2 target IBluetoothCallback listeners as a data packet, raw data or a data block.
     * Type 3 sends a data block to an IBluetoothEventListener. Any other value, for example 4,
     * goes out as listener raw data. The listener object must match the branch, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onCallback(Object obj) {
        switch (type) {
            case 0:
                BluetoothCallbackManager.dispatchDataPacket(device, this.data, (IBluetoothCallback) obj);
                break;
            case 1:
                BluetoothCallbackManager.dispatchRawData(device, this.data, (IBluetoothCallback) obj);
                break;
            case 2:
                BluetoothCallbackManager.dispatchDataBlock(device, this.data, (IBluetoothCallback) obj);
                break;
            case 3:
                BtManagerCallbackHelper.dispatchListenerDataBlock(device, this.data, (IBluetoothEventListener) obj);
                break;
            default:
                BtManagerCallbackHelper.dispatchListenerRawData(device, this.data, (IBluetoothEventListener) obj);
                break;
        }
    }

    /**
     * Does not read type, so every instance posts the same way whatever route onCallback would
     * take.
     */
    @Override
    public void onPost(Object obj) {
        RcspCallbackManager.a(device, data, (OnRcspCallback) obj);
    }
}
