// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.utils;

import android.content.Context;

public class JL_Log {
    public static volatile boolean isLog;

    public static void configureLog(Context context, boolean log, boolean saveFile) {
        isLog = log;
    }

    public static void d(String tag, String method, String message) {
        if (isLog) android.util.Log.d(tag, method + ": " + message);
    }

    public static void i(String tag, String method, String message) {
        if (isLog) android.util.Log.i(tag, method + ": " + message);
    }

    public static void w(String tag, String method, String message) {
        if (isLog) android.util.Log.w(tag, method + ": " + message);
    }
}
