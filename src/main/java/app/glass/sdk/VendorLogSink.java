package app.glass.sdk;

import android.util.Log;

/** Writes the vendor Bluetooth libraries' log lines to the Android log under one tag. */
public final class VendorLogSink implements com.jieli.bluetooth_connect.util.JL_Log.ILogOutput,
        com.jieli.jl_bt_ota.util.JL_Log.ILogOutput {
    public final String tag;

    public VendorLogSink(String tag) {
        this.tag = tag;
    }

    @Override
    public void output(String log) {
        Log.d(tag, log);
    }
}
