// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;

public abstract class OnRcspCallback {
    public void onConnectStateChange(BluetoothDevice device, int status) {
    }

    public void onRcspInit(BluetoothDevice device, int status) {
    }
}
