/*
 * Holds one VoiceData for a device and, on onCallback, delivers it either to an IBluetoothCallback
 * through BluetoothCallbackManager or to an IBluetoothEventListener through
 * BtManagerCallbackHelper.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.VoiceData;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;

public final class VoiceDataCallback implements CbBasicHelper.ICallbackHandler {

    // selects which notification this handler delivers
    public final int type;
    public final BluetoothDevice device;
    public final VoiceData voiceData;

    public VoiceDataCallback(BluetoothDevice device, VoiceData voiceData, int type) {
        this.type = type;
        this.device = device;
        this.voiceData = voiceData;
    }

    /**
     * Type 0 picks the BluetoothCallbackManager route, and every other value uses
     * BtManagerCallbackHelper. The listener object must match the route type selects, or the cast
     * throws ClassCastException.
     */
    @Override
    public final void onCallback(Object obj) {
        switch (type) {
            case 0:
                BluetoothCallbackManager.dispatchVoiceData(device, voiceData, (IBluetoothCallback) obj);
                break;
            default:
                BtManagerCallbackHelper.dispatchVoiceData(device, voiceData, (IBluetoothEventListener) obj);
                break;
        }
    }
}
