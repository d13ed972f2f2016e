/*
 * Captures a device, a channel number and a list. On onCallback it passes them either to the
 * IBluetoothCallback channel-items dispatch or to BluetoothEventCbManager.s for an
 * IBluetoothEventCallback, depending on type.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BaseCbManager;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;

import java.util.List;

public final class BtListCallback implements CbBasicHelper.ICallbackHandler, BaseCbManager.CallbackImpl {

    // selects which notification this handler delivers
    public final int type;
    public final BluetoothDevice device;
    public final int channel;
    /**
     * Raw List with no element type. The receiving dispatch methods decide how elements are read,
     * and the reference is kept exactly as given.
     */
    public final List items;

    public BtListCallback(BluetoothDevice device, int channel, List items, int type) {
        this.type = type;
        this.device = device;
        this.channel = channel;
        this.items = items;
    }

    /**
     * Only type 0 uses BluetoothCallbackManager. Every other value takes the default branch, so
     * the listener passed in must then be an IBluetoothEventCallback.
     */
    @Override
    public final void onCallback(Object obj) {
        switch (type) {
            case 0:
                BluetoothCallbackManager.dispatchChannelItems(device, channel, items, (IBluetoothCallback) obj);
                break;
            default:
                BluetoothEventCbManager.s(device, channel, items, (IBluetoothEventCallback) obj);
                break;
        }
    }
}
