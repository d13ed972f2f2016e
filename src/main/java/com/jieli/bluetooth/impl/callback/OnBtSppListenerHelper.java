/*
 * Relays SPP events. The listener methods wrap connection, data and device-switch events in
 * callback objects for callbackEvent, and the static notify methods call one listener directly.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.bluetooth.OnBtSppListener;

import java.util.UUID;

import events.DeviceStateCallback;
import events.DeviceSwitchCallback;

public class OnBtSppListenerHelper extends BaseCbManager<OnBtSppListener> implements OnBtSppListener {
    public static void notifySppConnection(BluetoothDevice device, int status, OnBtSppListener listener) {
        listener.onSppConnection(device, status);
    }

    public static void notifySppDataNotify(BluetoothDevice device, UUID uuid, byte[] data, OnBtSppListener listener) {
        listener.onSppDataNotify(device, uuid, data);
    }

    public static void notifySwitchSppDevice(BluetoothDevice device, OnBtSppListener listener) {
        listener.onSwitchSppDevice(device);
    }

    @Override
    public void onSppDataNotify(BluetoothDevice device, UUID uuid, byte[] data) {
        // Only SPP data uses the two-argument callbackEvent with false; the connection and switch
        // events use the one-argument form.
        callbackEvent(new SppDataCallback(device, uuid, data, 0), false);
    }

    @Override
    public void onSppConnection(BluetoothDevice device, int status) {
        callbackEvent(new DeviceStateCallback(device, status, 7));
    }

    @Override
    public void onSwitchSppDevice(BluetoothDevice device) {
        callbackEvent(new DeviceSwitchCallback(device, 2));
    }
}
