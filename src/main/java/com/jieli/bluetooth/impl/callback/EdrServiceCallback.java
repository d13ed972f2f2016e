/*
 * Carries a classic Bluetooth service change (enable flag, service state and the profile proxy)
 * and forwards it to a listener through one of two helpers.
 */
package com.jieli.bluetooth.impl.callback;

import android.bluetooth.BluetoothProfile;

import com.jieli.bluetooth.interfaces.bluetooth.OnBrEdrListener;
import com.jieli.bluetooth_connect.tool.BrEdrEventCbManager;

/**
 * 经典蓝牙连接的服务
 */
public final class EdrServiceCallback implements BaseCbManager.CallbackImpl,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    public final boolean enable;
    public final int serviceState;
    public final BluetoothProfile bluetoothProfile;
    // 分发类型，决定回调给哪种监听器
    public final int eventType;

    public EdrServiceCallback(boolean enable, int serviceState, BluetoothProfile bluetoothProfile, int eventType) {
        this.enable = enable;
        this.serviceState = serviceState;
        this.bluetoothProfile = bluetoothProfile;
        this.eventType = eventType;
    }

    @Override
    public void onCallback(Object callback) {
        // Only 0, the value OnBrEdrListenerHelper.onEdrService uses, goes to that helper; every
        // other value is treated as a bluetooth_connect listener and cast to match.
        switch (eventType) {
            case 0 -> OnBrEdrListenerHelper.notifyEdrService(enable, serviceState, bluetoothProfile, (OnBrEdrListener) callback);
            default -> BrEdrEventCbManager.notifyEdrService(enable, serviceState, bluetoothProfile, (com.jieli.bluetooth_connect.interfaces.listener.OnBrEdrListener) callback);
        }
    }
}
