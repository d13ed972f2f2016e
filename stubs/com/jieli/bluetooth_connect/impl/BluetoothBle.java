// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.impl;

import android.bluetooth.BluetoothDevice;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/** The BLE link: devices whose services were discovered and the characteristics notifying. */
public class BluetoothBle {
    public final Set<String> discovered = new CopyOnWriteArraySet<>();
    public final Set<String> notifying = new CopyOnWriteArraySet<>();

    /** The device's services were discovered. */
    public static void a(BluetoothBle ble, BluetoothDevice device) {
        ble.discovered.add(device.getAddress());
    }

    /** Notifications of the characteristic of the service were enabled. */
    public static void b(BluetoothBle ble, BluetoothDevice device, UUID service, UUID characteristic) {
        ble.notifying.add(device.getAddress() + "/" + service + "/" + characteristic);
    }
}
