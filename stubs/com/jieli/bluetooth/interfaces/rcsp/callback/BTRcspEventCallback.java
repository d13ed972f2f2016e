// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.DevBroadcastMsg;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.device.eq.EqPresetInfo;
import com.jieli.bluetooth.bean.device.status.BatteryInfo;
import com.jieli.bluetooth.bean.device.status.DevStorageInfo;

/** No-op base for RCSP events. Connection status: 1 connected, 3 connecting, 0 disconnected. */
public abstract class BTRcspEventCallback {
    public void onConnection(BluetoothDevice device, int status) {
    }

    public void onDeviceData(BluetoothDevice device, byte[] data) {
    }

    public void onError(BaseError error) {
    }

    public void onBatteryChange(BluetoothDevice device, BatteryInfo batteryInfo) {
    }

    public void onBondStatus(BluetoothDevice device, int status) {
    }

    public void onCurrentVoiceMode(BluetoothDevice device, VoiceMode voiceMode) {
    }

    public void onDevStorageInfoChange(BluetoothDevice device, DevStorageInfo storageInfo) {
    }

    public void onDeviceBroadcast(BluetoothDevice device, DevBroadcastMsg msg) {
    }

    public void onDeviceModeChange(BluetoothDevice device, int mode) {
    }

    public void onEqChange(BluetoothDevice device, EqInfo eqInfo) {
    }

    public void onEqPresetChange(BluetoothDevice device, EqPresetInfo eqPresetInfo) {
    }

    public void onMandatoryUpgrade(BluetoothDevice device) {
    }
}
