// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.utils;

import java.util.Locale;

public class CommonUtil {
    public static String formatInt(int value) {
        return String.format(Locale.ROOT, "0x%02X", value);
    }

    public static String formatString(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }
}
