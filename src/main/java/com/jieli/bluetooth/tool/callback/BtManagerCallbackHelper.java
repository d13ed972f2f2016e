/*
 * Turns each IBluetoothEventListener event into a callback object and passes it to postCbEvent,
 * which is inherited from CbBasicHelper. The object carries the event's arguments and, for most
 * wrappers, an integer code. The helper is itself an IBluetoothEventListener, so an event source
 * can call it as if it were one listener. The static notify methods work the other way: given one
 * listener, they call the matching interface method on it directly. Events that share a wrapper
 * class differ only by that code. For example, the five status events built on
 * DeviceCallbackDispatcher differ only by their code.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import app.bluetooth.callback.DeviceCallback;
import app.bluetooth.callback.DeviceCallbackDispatcher;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.VoiceData;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.impl.callback.DeviceCommandCallback;
import com.jieli.bluetooth.impl.callback.DeviceFlagCallback;
import com.jieli.bluetooth.impl.callback.DeviceScanCallback;
import com.jieli.bluetooth.impl.callback.ErrorNotifyCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;

public class BtManagerCallbackHelper extends CbBasicHelper<IBluetoothEventListener> implements IBluetoothEventListener {

    /**
     * This is the only constructor, so a Handler must always be supplied; it is handed straight to
     * CbBasicHelper.
     */
    public BtManagerCallbackHelper(Handler mHandler) {
        super(mHandler);
    }

    @Override
    public void onA2dpStatus(BluetoothDevice device, int status) {
        // DeviceCallbackDispatcher serves five events here: onSppStatus 18, onConnection 19,
        // onA2dpStatus 20, onBondStatus 21 and onHfpStatus 22. The other two files use 23 to 26,
        // so each code from 18 to 26 is taken exactly once in this document.
        postCbEvent(new DeviceCallbackDispatcher(device, status, 20));
    }

    @Override
    public void onAdapterStatus(boolean bEnabled, boolean isBle) {
        // DeviceFlagCallback takes the code first, then two flags. This event uses 5 and
        // onDiscoveryStatus uses 4, and in both cases isBle is passed through unchanged.
        postCbEvent(new DeviceFlagCallback(5, bEnabled, isBle));
    }

    @Override
    public void onBondStatus(BluetoothDevice device, int status) {
        postCbEvent(new DeviceCallbackDispatcher(device, status, 21));
    }

    @Override
    public void onConnection(BluetoothDevice device, int status) {
        postCbEvent(new DeviceCallbackDispatcher(device, status, 19));
    }

    @Override
    public void onDeviceCommand(BluetoothDevice device, CommandBase command) {
        // Command and response both build a DeviceCommandCallback with the same argument order.
        // The code is the only difference between them: 5 here and 6 in onDeviceResponse.
        postCbEvent(new DeviceCommandCallback(device, command, 5));
    }

    @Override
    public void onDeviceData(BluetoothDevice device, byte[] data) {
        // BluetoothDataCallback puts the code between the device and the data, unlike most
        // wrappers in this file. This method uses 4 and the byte-array onDeviceVoiceData uses 3.
        postCbEvent(new BluetoothDataCallback(device, 4, data));
    }

    @Override
    public void onDeviceResponse(BluetoothDevice device, CommandBase command) {
        postCbEvent(new DeviceCommandCallback(device, command, 6));
    }

    @Override
    public void onDeviceVadEnd(BluetoothDevice device) {
        // Three device-only events share DeviceCallback: onDeviceVadEnd uses 7,
        // onSwitchConnectedDevice uses 8 and the one-argument onDiscovery uses 9.
        postCbEvent(new DeviceCallback(device, 7));
    }

    @Override
    public void onDeviceVoiceData(BluetoothDevice device, byte[] data) {
        postCbEvent(new BluetoothDataCallback(device, 3, data));
    }

    @Override
    public void onDeviceVoiceData(BluetoothDevice device, VoiceData voiceData) {
        // This VoiceData overload uses VoiceDataCallback with code 1, so the two onDeviceVoiceData
        // overloads produce different wrapper types.
        postCbEvent(new VoiceDataCallback(device, voiceData, 1));
    }

    @Override
    public void onDiscovery(BluetoothDevice device) {
        postCbEvent(new DeviceCallback(device, 9));
    }

    @Override
    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
        // DeviceScanCallback is shared with onShowDialog and gets the same device and
        // BleScanMessage arguments. The code is the only difference: 5 for this scan result and 4
        // for the dialog event.
        postCbEvent(new DeviceScanCallback(device, bleScanMessage, 5));
    }


    @Override
    public void onDiscoveryStatus(boolean bDiscovery, boolean isBle) {
        postCbEvent(new DeviceFlagCallback(4, bDiscovery, isBle));
    }

    @Override
    public void onError(BaseError error) {
        // Errors carry no device, so ErrorNotifyCallback receives only the error and code 2.
        postCbEvent(new ErrorNotifyCallback(error, 2));
    }

    @Override
    public void onHfpStatus(BluetoothDevice device, int status) {
        postCbEvent(new DeviceCallbackDispatcher(device, status, 22));
    }

    @Override
    public void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {
        postCbEvent(new DeviceScanCallback(device, bleScanMessage, 4));
    }

    @Override
    public void onSppStatus(BluetoothDevice device, int status) {
        postCbEvent(new DeviceCallbackDispatcher(device, status, 18));
    }

    @Override
    public void onSwitchConnectedDevice(BluetoothDevice device) {
        postCbEvent(new DeviceCallback(device, 8));
    }

    /**
     * None of the static notify methods goes through postCbEvent or the Handler. Each calls one
     * listener at once on the caller's thread, and a null listener throws NullPointerException.
     */
    public static void notifyAdapterStatus(boolean bEnabled, boolean isBle, IBluetoothEventListener listener) {
        listener.onAdapterStatus(bEnabled, isBle);
    }

    public static void notifyConnection(BluetoothDevice device, int status, IBluetoothEventListener listener) {
        listener.onConnection(device, status);
    }

    public static void notifyDeviceData(BluetoothDevice device, byte[] data, IBluetoothEventListener listener) {
        listener.onDeviceData(device, data);
    }

    /**
     * These two overloads mirror onDeviceVoiceData. The static type of the second argument, byte[]
     * or VoiceData, decides at compile time which listener method runs.
     */
    public static void notifyDeviceVoiceData(BluetoothDevice device, byte[] data, IBluetoothEventListener listener) {
        listener.onDeviceVoiceData(device, data);
    }

    public static void notifyDeviceVoiceData(BluetoothDevice device, VoiceData voiceData, IBluetoothEventListener listener) {
        listener.onDeviceVoiceData(device, voiceData);
    }

    public static void notifyDiscovery(BluetoothDevice device, IBluetoothEventListener listener) {
        listener.onDiscovery(device);
    }

    public static void notifyDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage, IBluetoothEventListener listener) {
        listener.onDiscovery(device, bleScanMessage);
    }

    public static void notifyDiscoveryStatus(boolean bDiscovery, boolean isBle, IBluetoothEventListener listener) {
        listener.onDiscoveryStatus(bDiscovery, isBle);
    }

    public static void notifyError(BaseError error, IBluetoothEventListener listener) {
        listener.onError(error);
    }

    public static void notifyHfpStatus(BluetoothDevice device, int status, IBluetoothEventListener listener) {
        listener.onHfpStatus(device, status);
    }

    public static void notifyShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage, IBluetoothEventListener listener) {
        listener.onShowDialog(device, bleScanMessage);
    }

    public static void notifySppStatus(BluetoothDevice device, int status, IBluetoothEventListener listener) {
        listener.onSppStatus(device, status);
    }

    public static void notifySwitchConnectedDevice(BluetoothDevice device, IBluetoothEventListener listener) {
        listener.onSwitchConnectedDevice(device);
    }

    public static void notifyA2dpStatus(BluetoothDevice device, int status, IBluetoothEventListener listener) {
        listener.onA2dpStatus(device, status);
    }

    public static void notifyBondStatus(BluetoothDevice device, int status, IBluetoothEventListener listener) {
        listener.onBondStatus(device, status);
    }

    public static void notifyDeviceCommand(BluetoothDevice device, CommandBase command, IBluetoothEventListener listener) {
        listener.onDeviceCommand(device, command);
    }

    public static void notifyDeviceResponse(BluetoothDevice device, CommandBase command, IBluetoothEventListener listener) {
        listener.onDeviceResponse(device, command);
    }

    public static void notifyDeviceVadEnd(BluetoothDevice device, IBluetoothEventListener listener) {
        listener.onDeviceVadEnd(device);
    }
}
