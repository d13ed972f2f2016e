/*
 * Carries one BLE characteristic data event: the device, the service and characteristic UUIDs, the
 * payload and a status. When onCallback is handed a listener, it passes those values to the
 * notifyBleDataStatus method of the helper that eventType selects. It implements callback
 * interfaces from both the bluetooth and bluetooth_connect packages, so either callback manager
 * can queue it. The caller must supply a listener whose type fits the chosen eventType, because
 * the cast in onCallback is only checked at run time.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;

import java.util.UUID;

public final class BleNotifyCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    public final BluetoothDevice device;
    public final UUID serviceUuid;
    public final UUID characteristicUuid;
    /**
     * Stored by reference and not copied, so later writes to the caller's array show up in the
     * delivered event.
     */
    public final byte[] data;
    public final int status;
    // 分发类型，决定回调给哪种监听器
    public final int eventType;

    public BleNotifyCallback(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, int status, int eventType) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.data = data;
        this.status = status;
        this.eventType = eventType;
    }

    @Override
    public void onCallback(Object callback) {
        // Any eventType other than 0, 1 or 2 falls to the default branch, so for example 3 and -1
        // both reach BluetoothEventCbManager.
        switch (eventType) {
            case 0 -> OnBtBleListenerHelper.notifyBleDataStatus(device, serviceUuid, characteristicUuid, data, status, (OnBtBleListener) callback);
            case 1 -> BluetoothCallbackManager.notifyBleDataStatus(device, serviceUuid, characteristicUuid, data, status, (IBluetoothCallback) callback);
            case 2 -> BleEventCbManager.notifyBleDataStatus(device, serviceUuid, characteristicUuid, data, status, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) callback);
            default -> BluetoothEventCbManager.notifyBleDataStatus(device, serviceUuid, characteristicUuid, data, status, (IBluetoothEventCallback) callback);
        }
    }
}
