// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.impl;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth_connect.util.JL_Log;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/** Connection manager of the RCSP link, with the classic (BR/EDR) profile connections beside it. */
public class BluetoothManager {
    private final RCSPController controller;
    private final Set<BluetoothDevice> profileConnected = new CopyOnWriteArraySet<>();
    private volatile BluetoothDevice reconnectDevice;

    public BluetoothManager(RCSPController controller) {
        this.controller = controller;
    }

    public boolean connect(BluetoothDevice device, int way) {
        reconnectDevice = device;
        return controller.connectDevice(device, way);
    }

    /** Stops reconnecting; true when a reconnect was pending. */
    public boolean stopReconnect() {
        boolean pending = reconnectDevice != null && !controller.isDeviceConnected(reconnectDevice);
        reconnectDevice = null;
        return pending;
    }

    public boolean isConnectedByProfile(BluetoothDevice device) {
        return device != null && profileConnected.contains(device);
    }

    public boolean disconnectByProfiles(BluetoothDevice device) {
        return device != null && profileConnected.remove(device);
    }

    public boolean startConnectByBreProfiles(BluetoothDevice device) {
        return device != null && profileConnected.add(device);
    }

    /** Takes the result of a BLE write and logs it. */
    public static void b(BluetoothDevice device, UUID service, UUID characteristic, boolean success, byte[] data) {
        JL_Log.d("BluetoothManager", "write " + characteristic + " of " + service + " on " + device + ": " + success + ", " + (data == null ? 0 : data.length) + " bytes");
    }
}
