/*
 * Fans SPP events out to registered OnBtSppListener instances. Each instance callback wraps its
 * arguments in a dispatch object and passes it to the inherited callbackEvent, while the static
 * notify methods deliver an event to a single given listener by calling the matching listener
 * method directly.
 */
package com.jieli.bluetooth_connect.tool;

import app.bluetooth.callback.DeviceCallback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.impl.callback.SppDataCallback;
import com.jieli.bluetooth.tool.callback.EventDispatchCallback;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener;

import java.util.UUID;

/**
 * 经典蓝牙-Spp协议事件监听管理类
 * SPP event listener manager
 */
public class SppEventCbManager extends BaseCbManager<OnBtSppListener> implements OnBtSppListener {

    @Override
    public void onSppConnection(BluetoothDevice device, UUID sppUuid, int state) {
        callbackEvent(new EventDispatchCallback(device, sppUuid, state));
    }

    @Override
    public void onSppDataNotify(BluetoothDevice device, UUID sppUuid, byte[] data) {
        // Null payloads are dropped here, so no dispatch object is created for a null data array
        // through this method.
        if (null == data) return;
        callbackEvent(new SppDataCallback(device, sppUuid, data, 2));
    }

    @Override
    public void onSwitchSppDevice(BluetoothDevice sppDev) {
        // The 12 here, like the 2 above, is passed unchanged to the dispatch object's constructor;
        // its meaning lives in that class.
        callbackEvent(new DeviceCallback(sppDev, 12));
    }

    /**
     * Unlike the instance methods, these static helpers apply no null check and call the listener
     * on the caller's thread.
     */
    public static void notifySppDataNotify(BluetoothDevice device, UUID sppUuid, byte[] data, OnBtSppListener callback) {
        dispatchDataNotify(device, sppUuid, data, callback);
    }

    public static void notifySwitchSppDevice(BluetoothDevice sppDev, OnBtSppListener callback) {
        dispatchSwitchDevice(sppDev, callback);
    }

    public static void notifySppConnection(BluetoothDevice device, UUID sppUuid, int state, OnBtSppListener callback) {
        dispatchConnection(device, sppUuid, state, callback);
    }

    private static void dispatchConnection(BluetoothDevice device, UUID sppUuid, int state, OnBtSppListener callback) {
        callback.onSppConnection(device, sppUuid, state);
    }

    private static void dispatchDataNotify(BluetoothDevice device, UUID sppUuid, byte[] data, OnBtSppListener callback) {
        callback.onSppDataNotify(device, sppUuid, data);
    }

    private static void dispatchSwitchDevice(BluetoothDevice sppDev, OnBtSppListener callback) {
        callback.onSwitchSppDevice(sppDev);
    }
}
