/*
 * Bridges classic Bluetooth listener events in both directions. As an OnBrEdrListener, each
 * instance method wraps its arguments in a callback object and passes it to callbackEvent from
 * BaseCbManager. The static notify methods do the reverse step, calling the matching method on one
 * given listener. DeviceUuidsCallback and EdrServiceCallback, given type 0, call those static
 * methods from onCallback.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import com.jieli.bluetooth.interfaces.bluetooth.OnBrEdrListener;

import events.DeviceStateCallback;

/**
 * 经典蓝牙状态监听
 *
 */
public class OnBrEdrListenerHelper extends BaseCbManager<OnBrEdrListener> implements OnBrEdrListener {

    public static void notifyEdrService(boolean enable, int serviceState, BluetoothProfile profile, OnBrEdrListener listener) {
        listener.onEdrService(enable, serviceState, profile);
    }

    public static void notifyDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids, OnBrEdrListener listener) {
        listener.onDeviceUuids(device, uuids);
    }

    public static void notifyA2dpStatus(BluetoothDevice device, int status, OnBrEdrListener listener) {
        listener.onA2dpStatus(device, status);
    }

    public static void notifyBrEdrConnection(BluetoothDevice device, int status, OnBrEdrListener listener) {
        listener.onBrEdrConnection(device, status);
    }

    public static void notifyHfpStatus(BluetoothDevice device, int status, OnBrEdrListener listener) {
        listener.onHfpStatus(device, status);
    }

    @Override
    public void onDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids) {
        callbackEvent(new DeviceUuidsCallback(device, uuids, 0));
    }

    @Override
    public void onA2dpStatus(BluetoothDevice device, int status) {
        // A2DP, HFP and BR/EDR connection events share DeviceStateCallback and are told apart only
        // by the type number passed, which is 3 here, 1 for HFP and 2 for connection.
        callbackEvent(new DeviceStateCallback(device, status, 3));
    }

    @Override
    public void onHfpStatus(BluetoothDevice device, int status) {
        callbackEvent(new DeviceStateCallback(device, status, 1));
    }

    @Override
    public void onBrEdrConnection(BluetoothDevice device, int status) {
        callbackEvent(new DeviceStateCallback(device, status, 2));
    }

    @Override
    public void onEdrService(boolean enable, int serviceState, BluetoothProfile bluetoothProfile) {
        callbackEvent(new EdrServiceCallback(enable, serviceState, bluetoothProfile, 0));
    }
}
