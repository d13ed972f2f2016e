/*
 * Holds a device and its service UUIDs. In onCallback it hands them to the notifyDeviceUuids
 * method of one of five helpers chosen by eventType, casting the supplied listener to that
 * helper's listener type. OnBrEdrListenerHelper creates it with 0 and OnBtDevicePairListenerHelper
 * with 1, so each of those events reaches that class's own static notify method.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.OnBrEdrListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDevicePairListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;
import com.jieli.bluetooth_connect.tool.BrEdrEventCbManager;

public final class DeviceUuidsCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    public final BluetoothDevice device;
    public final ParcelUuid[] uuids;
    // 分发类型，决定回调给哪种监听器
    public final int eventType;

    public DeviceUuidsCallback(BluetoothDevice device, ParcelUuid[] uuids, int eventType) {
        this.device = device;
        this.uuids = uuids;
        this.eventType = eventType;
    }

    @Override
    public void onCallback(Object callback) {
        // Values 0 to 3 each pick a helper, while 4 and any other value reach BrEdrEventCbManager.
        // A listener of the wrong type for the chosen branch fails the cast with
        // ClassCastException.
        switch (eventType) {
            case 0 -> OnBrEdrListenerHelper.notifyDeviceUuids(device, uuids, (OnBrEdrListener) callback);
            case 1 -> OnBtDevicePairListenerHelper.notifyDeviceUuids(device, uuids, (OnBtDevicePairListener) callback);
            case 2 -> BluetoothCallbackManager.notifyDeviceUuids(device, uuids, (IBluetoothCallback) callback);
            case 3 -> BluetoothEventCbManager.notifyDeviceUuids(device, uuids, (IBluetoothEventCallback) callback);
            default -> BrEdrEventCbManager.notifyDeviceUuids(device, uuids, (com.jieli.bluetooth_connect.interfaces.listener.OnBrEdrListener) callback);
        }
    }
}
