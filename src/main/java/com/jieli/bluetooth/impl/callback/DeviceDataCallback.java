/*
 * Holds one block of BLE characteristic data for a device and relays it to a listener whose
 * interface depends on callbackType. The fields are set once in the constructor. onCallback casts
 * the listener and calls the matching static notifyBleData, so one instance can serve every
 * registered listener of a given kind.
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

/**
 * @ClassName: DeviceDataCallback
 * @Description: 设备数据回调对象
 */
public final class DeviceDataCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    public final BluetoothDevice device;
    public final UUID uuid;
    public final UUID serviceUuid;
    /**
     * The array is stored as passed, not copied, so every listener reached through this object
     * sees the same bytes, and a later change by the caller or by any listener shows through.
     */
    public final byte[] data;
    // selects which listener type and helper the callback is dispatched to
    public final int callbackType;

    /**
     * Note the argument order: serviceUuid comes before uuid here and in all four notify calls
     * below.
     */
    public DeviceDataCallback(BluetoothDevice device, UUID serviceUuid, UUID uuid, byte[] data, int callbackType) {
        this.callbackType = callbackType;
        this.device = device;
        this.uuid = uuid;
        this.serviceUuid = serviceUuid;
        this.data = data;
    }

    @Override
    public void onCallback(Object callback) {
        // Codes 0 and 2 take an OnBtBleListener, each from a different package. Code 1 takes an
        // IBluetoothCallback, and any other value an IBluetoothEventCallback.
        switch (callbackType) {
            case 0:
                OnBtBleListenerHelper.notifyBleData(device, serviceUuid, uuid, data, (OnBtBleListener) callback);
                break;
            case 1:
                BluetoothCallbackManager.notifyBleData(device, serviceUuid, uuid, data, (IBluetoothCallback) callback);
                break;
            case 2:
                BleEventCbManager.notifyBleData(device, serviceUuid, uuid, data,
                        (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) callback);
                break;
            default:
                BluetoothEventCbManager.notifyBleData(device, serviceUuid, uuid, data, (IBluetoothEventCallback) callback);
                break;
        }
    }
}
