// Stand-in for the vendor RCSP library (com.jieli.jl_rcsp), served by no registry. Only the members
// the project calls.
package com.jieli.jl_rcsp.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;

/** Listener for the device states the RCSP library reports. */
public interface OnRcspEventListener {
    void onConnectStateChange(BluetoothDevice device, int status);

    void onPlayModeChange(BluetoothDevice device, int mode);

    void onPhoneCallStatusChange(BluetoothDevice device, int status);

    void onDeviceModeChange(BluetoothDevice device, int mode);
}
