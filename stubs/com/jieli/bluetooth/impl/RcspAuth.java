// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

public class RcspAuth {
    public interface IRcspAuthOp {
        boolean sendAuthDataToDevice(BluetoothDevice device, byte[] data);
    }

    public volatile boolean authenticated;

    /** Takes the device's answer to the authentication exchange. */
    public static void a(RcspAuth auth, boolean passed) {
        auth.authenticated = passed;
    }
}
