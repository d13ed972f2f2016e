// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-device link state: the MTUs agreed with each device (the RCSP default until one is set). */
public class DeviceStatusManager {
    public static final int DEFAULT_MTU = 512;
    private static final DeviceStatusManager INSTANCE = new DeviceStatusManager();
    private final Map<String, Integer> communicationMtu = new ConcurrentHashMap<>();
    private final Map<String, Integer> receiveMtu = new ConcurrentHashMap<>();

    public static DeviceStatusManager getInstance() {
        return INSTANCE;
    }

    private static String key(BluetoothDevice device) {
        return device == null ? "" : device.getAddress();
    }

    public void setMtu(BluetoothDevice device, int communication, int receive) {
        communicationMtu.put(key(device), communication);
        receiveMtu.put(key(device), receive);
    }

    public int getMaxCommunicationMtu(BluetoothDevice device) {
        Integer mtu = communicationMtu.get(key(device));
        return mtu == null ? DEFAULT_MTU : mtu;
    }

    public int getMaxReceiveMtu(BluetoothDevice device) {
        Integer mtu = receiveMtu.get(key(device));
        return mtu == null ? DEFAULT_MTU : mtu;
    }
}
