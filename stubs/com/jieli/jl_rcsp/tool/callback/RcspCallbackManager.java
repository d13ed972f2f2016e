// Stand-in for the vendor RCSP library (com.jieli.jl_rcsp), served by no registry. Only the members
// the project calls.
package com.jieli.jl_rcsp.tool.callback;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;

/** Hands RCSP link states to each callback. */
public class RcspCallbackManager {
    public static void notifyConnectStateChange(BluetoothDevice device, int status, OnRcspCallback listener) {
        listener.onConnectStateChange(device, status);
    }
}
