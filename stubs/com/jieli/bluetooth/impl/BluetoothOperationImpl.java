// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.util.UUID;

/** The SDK's BLE operation layer; the project hands it the results of characteristic writes. */
public class BluetoothOperationImpl {
    private static final String TAG = "BluetoothOperationImpl";

    /** Takes the result of a write to a characteristic and logs it. */
    public static void a(BluetoothDevice device, UUID service, UUID characteristic, boolean success, byte[] data) {
        Log.d(TAG, "write " + characteristic + " of " + service + " on " + device + ": " + success + ", " + (data == null ? 0 : data.length) + " bytes");
    }
}
