// Stand-in for the vendor RCSP library (com.jieli.jl_rcsp), served by no registry. Only the members
// the project calls.
package com.jieli.jl_rcsp.tool.callback;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;

/** Hands device states to each RCSP event listener. */
public class RcspEventListenerManager {
    public static void notifyConnectStateChange(BluetoothDevice device, int status, OnRcspEventListener listener) {
        listener.onConnectStateChange(device, status);
    }

    public static void notifyPlayModeChange(BluetoothDevice device, int status, OnRcspEventListener listener) {
        listener.onPlayModeChange(device, status);
    }

    public static void notifyPhoneCallStatusChange(BluetoothDevice device, int status, OnRcspEventListener listener) {
        listener.onPhoneCallStatusChange(device, status);
    }

    public static void notifyDeviceModeChange(BluetoothDevice device, int status, OnRcspEventListener listener) {
        listener.onDeviceModeChange(device, status);
    }
}
