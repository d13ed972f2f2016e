// Stand-in for the vendor RCSP library (com.jieli.jl_rcsp), served by no registry. Only the members
// the project calls.
package com.jieli.jl_rcsp.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;

/** Callback for the RCSP link. */
public interface OnRcspCallback {
    void onConnectStateChange(BluetoothDevice device, int status);
}
