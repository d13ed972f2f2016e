/*
 * Adapts ITwsEventListener events for CbBasicHelper. Each of the four interface methods wraps its
 * arguments in a callback object and passes it to postCbEvent. The static notify methods instead
 * call the matching method on one given listener directly.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import app.bluetooth.callback.DeviceCallbackDispatcher;

import com.jieli.bluetooth.bean.device.DevBroadcastMsg;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.interfaces.rcsp.callback.ITwsEventListener;

public class TwsEventListenerHelper extends CbBasicHelper<ITwsEventListener> implements ITwsEventListener {

    /**
     * Leaves the Handler to CbBasicHelper's no-argument constructor. By contrast, the no-argument
     * RcspEventListenerManager passes a main-Looper Handler explicitly.
     */
    public TwsEventListenerHelper() {
    }

    public TwsEventListenerHelper(Handler mHandler) {
        super(mHandler);
    }

    @Override
    public void onDeviceBroadcast(BluetoothDevice device, DevBroadcastMsg broadcastMsg) {
        // Code 22 continues the RcspInfoCallback numbering after the 0 to 21 used by
        // RcspEventListenerManager. Code 26 below likewise follows the DeviceCallbackDispatcher
        // codes 18 to 25.
        postCbEvent(new RcspInfoCallback(device, broadcastMsg, 22));
    }

    @Override
    public void onDeviceRequestOp(BluetoothDevice device, int status) {
        postCbEvent(new DeviceCallbackDispatcher(device, status, 26));
    }

    @Override
    public void onDeviceSettingsInfo(BluetoothDevice device, int command, ADVInfoResponse advInfo) {
        // EventDispatchCallback receives the int command and the ADVInfoResponse, with no separate
        // code.
        postCbEvent(new EventDispatchCallback(device, command, advInfo));
    }

    @Override
    public void onTwsStatusChange(BluetoothDevice device, boolean isTws) {
        postCbEvent(new RcspEventDispatch(device, 1, isTws));
    }

    public static void notifyDeviceBroadcast(BluetoothDevice device, DevBroadcastMsg message, ITwsEventListener listener) {
        listener.onDeviceBroadcast(device, message);
    }

    public static void notifyDeviceRequestOp(BluetoothDevice device, int status, ITwsEventListener listener) {
        listener.onDeviceRequestOp(device, status);
    }

    public static void notifyDeviceSettingsInfo(BluetoothDevice device, int command, ADVInfoResponse message, ITwsEventListener listener) {
        listener.onDeviceSettingsInfo(device, command, message);
    }

    public static void notifyTwsStatusChange(BluetoothDevice device, boolean isTws, ITwsEventListener listener) {
        listener.onTwsStatusChange(device, isTws);
    }

}
