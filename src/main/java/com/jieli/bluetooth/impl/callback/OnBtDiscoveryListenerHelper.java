/*
 * Relays device discovery events. Each OnBtDiscoveryListener method wraps its arguments in a
 * callback object and hands it to callbackEvent, while the static notify methods call one listener
 * directly with the same arguments.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDiscoveryListener;

/**
 * 蓝牙搜索监听器
 *
 */
public class OnBtDiscoveryListenerHelper extends BaseCbManager<OnBtDiscoveryListener> implements OnBtDiscoveryListener {

    public static void notifyDiscoveryStatusChange(boolean bEnabled, boolean bScanEnable, OnBtDiscoveryListener listener) {
        listener.onDiscoveryStatusChange(bEnabled, bScanEnable);
    }

    public static void notifyDiscoveryDevice(BluetoothDevice device, BleScanMessage bleScanMessage, OnBtDiscoveryListener listener) {
        listener.onDiscoveryDevice(device, bleScanMessage);
    }

    public static void notifyDiscoveryError(BaseError error, OnBtDiscoveryListener listener) {
        listener.onDiscoveryError(error);
    }

    public static void notifyShowProductDialog(BluetoothDevice device, BleScanMessage bleScanMessage, OnBtDiscoveryListener listener) {
        listener.onShowProductDialog(device, bleScanMessage);
    }

    @Override
    public void onDiscoveryDevice(BluetoothDevice device, BleScanMessage bleScanMessage) {
        // Found devices and product dialog requests both use DeviceScanCallback and are separated
        // only by the type: 0 here and 1 below.
        callbackEvent(new DeviceScanCallback(device, bleScanMessage, 0));
    }

    @Override
    public void onShowProductDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {
        callbackEvent(new DeviceScanCallback(device, bleScanMessage, 1));
    }

    @Override
    public void onDiscoveryStatusChange(boolean bEnabled, boolean bScanEnable) {
        // Reuses AdapterStateCallback with type 1, so its two booleans here mean discovery enabled
        // and scan enabled, not adapter and HFP state as with type 0.
        callbackEvent(new AdapterStateCallback(1, bEnabled, bScanEnable));
    }

    @Override
    public void onDiscoveryError(BaseError error) {
        callbackEvent(new ErrorNotifyCallback(error, 0));
    }
}
