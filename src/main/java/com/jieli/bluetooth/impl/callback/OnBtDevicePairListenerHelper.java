/*
 * Relays pairing-related Bluetooth events. As an OnBtDevicePairListener it wraps each event in a
 * callback object for BaseCbManager's callbackEvent, and its static notify methods deliver one
 * event to a single listener.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDevicePairListener;

import events.DeviceStateCallback;

/**
 * 蓝牙配对监听器帮助类
 *
 */
public class OnBtDevicePairListenerHelper extends BaseCbManager<OnBtDevicePairListener> implements OnBtDevicePairListener {

    public static void notifyAdapterStatus(boolean bEnabled, boolean bHfpOn, OnBtDevicePairListener listener) {
        listener.onAdapterStatus(bEnabled, bHfpOn);
    }

    public static void notifyDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids, OnBtDevicePairListener listener) {
        listener.onDeviceUuids(device, uuids);
    }

    public static void notifyBtDeviceBond(BluetoothDevice device, int status, OnBtDevicePairListener listener) {
        listener.onBtDeviceBond(device, status);
    }

    public static void notifyPairError(BluetoothDevice device, BaseError error, OnBtDevicePairListener listener) {
        listener.onPairError(device, error);
    }

    @Override
    public void onDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids) {
        // Type 1 makes DeviceUuidsCallback route to this class's notifyDeviceUuids rather than to
        // OnBrEdrListenerHelper's, which uses 0.
        callbackEvent(new DeviceUuidsCallback(device, uuids, 1));
    }

    @Override
    public void onPairError(BluetoothDevice device, BaseError error) {
        callbackEvent(new DeviceErrorCallback(device, error, 0));
    }

    @Override
    public void onAdapterStatus(boolean bEnabled, boolean bHfpOn) {
        // AdapterStateCallback takes the type first, unlike the other wrappers. With 0 here and 1
        // in the discovery helper, one class carries two different pairs of booleans.
        callbackEvent(new AdapterStateCallback(0, bEnabled, bHfpOn));
    }

    @Override
    public void onBtDeviceBond(BluetoothDevice device, int status) {
        callbackEvent(new DeviceStateCallback(device, status, 6));
    }
}
