/*
 * Relays RCSP protocol events for a device. Its instance methods wrap connection state, init
 * status, commands, data commands, errors and device switches in callback objects and hand them to
 * callbackEvent, and its static methods call one OnRcspCallback directly. Unlike the other helpers
 * here, it does not implement its listener interface. It must be built with a Handler, which goes
 * to the BaseCbManager constructor.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;

import events.DeviceStateCallback;
import events.DeviceSwitchCallback;

public class OnRcspCallbackManager extends BaseCbManager<OnRcspCallback> {
    public static void notifyRcspCommand(BluetoothDevice device, CommandBase command, OnRcspCallback callback) {
        callback.onRcspCommand(device, command);
    }

    public static void notifyRcspInit(BluetoothDevice device, int status, OnRcspCallback callback) {
        callback.onRcspInit(device, status);
    }

    public static void notifyRcspError(BluetoothDevice device, BaseError error, OnRcspCallback callback) {
        callback.onRcspError(device, error);
    }

    /**
     * Calls onRcspCommand exactly as notifyRcspCommand does.
     */
    public static void dispatchRcspCommand(BluetoothDevice device, CommandBase command, OnRcspCallback callback) {
        callback.onRcspCommand(device, command);
    }

    public static void notifyConnectStateChange(BluetoothDevice device, int status, OnRcspCallback callback) {
        callback.onConnectStateChange(device, status);
    }

    public static void notifySwitchConnectedDevice(BluetoothDevice device, OnRcspCallback callback) {
        callback.onSwitchConnectedDevice(device);
    }

    public OnRcspCallbackManager(Handler handler) {
        super(handler);
    }

    public static void notifyRcspDataCmd(BluetoothDevice device, CommandBase command, OnRcspCallback callback) {
        callback.onRcspDataCmd(device, command);
    }

    public void onSwitchConnectedDevice(BluetoothDevice device) {
        callbackEvent(new DeviceSwitchCallback(device, 3));
    }

    public void onConnectStateChange(BluetoothDevice device, int status) {
        callbackEvent(new DeviceStateCallback(device, status, 9));
    }

    public void onRcspInit(BluetoothDevice device, int status) {
        callbackEvent(new DeviceStateCallback(device, status, 8));
    }

    public void onRcspCommand(BluetoothDevice device, CommandBase command) {
        // A command whose id is 52 becomes type 0 and is sent with callbackEvent(..., false). Any
        // other command, including null, becomes type 1 and uses the one-argument form. For
        // example, id 52 takes the first branch and id 53 the second.
        if (command != null && (command.getId() == 52)) {
            callbackEvent(new DeviceCommandCallback(device, command, 0), false);
        } else {
            callbackEvent(new DeviceCommandCallback(device, command, 1));
        }
    }

    public void onRcspDataCmd(BluetoothDevice device, CommandBase command) {
        // Data commands use type 2, which keeps them apart from both onRcspCommand cases.
        callbackEvent(new DeviceCommandCallback(device, command, 2));
    }

    public void onRcspError(BluetoothDevice device, BaseError error) {
        callbackEvent(new DeviceErrorCallback(device, error, 1));
    }
}
