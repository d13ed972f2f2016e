// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.utils;

import java.util.Locale;

public class BluetoothUtil {
    /** Six address bytes as "AA:BB:CC:DD:EE:FF"; null unless there are six. */
    public static String hexDataCovetToAddress(byte[] data) {
        if (data == null || data.length != 6) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.ROOT, "%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static boolean deviceEquals(android.bluetooth.BluetoothDevice a, android.bluetooth.BluetoothDevice b) {
        return a == b || (a != null && b != null && a.getAddress().equals(b.getAddress()));
    }
}
