// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.util;

import com.jieli.bluetooth_connect.bean.BluetoothOption;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import java.nio.charset.StandardCharsets;

public class ParseDataUtil {
    /**
     * Reads the advertising structures (length, type, data). Returns null unless they are well
     * formed and hold manufacturer data (type 0xFF); the device is in OTA mode when that data
     * holds the marker "JLOTA".
     */
    public static BleScanMessage isFilterBleDevice(BluetoothOption option, byte[] raw) {
        if (raw == null) return null;
        byte[] manufacturer = null;
        int i = 0;
        while (i < raw.length) {
            int len = raw[i] & 0xff;
            if (len == 0) break;
            if (i + len >= raw.length) return null;
            int type = raw[i + 1] & 0xff;
            if (type == 0xFF) {
                manufacturer = new byte[len - 1];
                System.arraycopy(raw, i + 2, manufacturer, 0, len - 1);
            }
            i += len + 1;
        }
        if (manufacturer == null) return null;
        boolean ota = new String(manufacturer, StandardCharsets.ISO_8859_1).contains("JLOTA");
        return new BleScanMessage(raw, ota);
    }
}
