// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;

public abstract class OnTwsEventListener {
    public void onDeviceSettingsInfo(BluetoothDevice device, int mask, ADVInfoResponse info) {
    }
}
