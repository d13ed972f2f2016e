/*
 * Carries data received over an SPP link for a device, identified by a single UUID, and hands it
 * to one listener chosen by callbackType. Code 0 goes to the bluetooth package's OnBtSppListener,
 * 1 to a bluetooth_connect IBluetoothEventCallback, and any other value to the bluetooth_connect
 * OnBtSppListener.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.bluetooth.OnBtSppListener;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;
import com.jieli.bluetooth_connect.tool.SppEventCbManager;

import java.util.UUID;

/**
 * @ClassName: SppDataCallback
 * @Description: Spp通信数据回调
 */
public final class SppDataCallback implements BaseCbManager.CallbackImpl, com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    public final BluetoothDevice device;
    public final UUID uuid;
    /**
     * Stored by reference, so all listeners reached through this object share one array.
     */
    public final byte[] data;
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;

    public SppDataCallback(BluetoothDevice device, UUID uuid, byte[] data, int callbackType) {
        this.callbackType = callbackType;
        this.device = device;
        this.uuid = uuid;
        this.data = data;
    }

    @Override
    public void onCallback(Object callback) {
        // Only one UUID travels with SPP data, unlike the BLE data path in DeviceDataCallback,
        // which also carries a service UUID.
        switch (callbackType) {
            case 0:
                OnBtSppListenerHelper.notifySppDataNotify(device, uuid, data, (OnBtSppListener) callback);
                break;
            case 1:
                BluetoothEventCbManager.notifySppData(device, uuid, data, (IBluetoothEventCallback) callback);
                break;
            default:
                SppEventCbManager.dispatchDataNotify(device, uuid, data,
                        (com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener) callback);
                break;
        }
    }
}
