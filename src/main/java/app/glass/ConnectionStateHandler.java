package app.glass;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Map;

import app.glass.sdk.GlassSdk;

/**
 * 连接状态处理器：记录设备地址；状态为 1 时清除强制升级标记并重新注册 SDK 监听，
 * 最后上报 onConnectionStateChanged 事件。
 */
public final class ConnectionStateHandler {
    public final GlassSdkPlugin plugin;

    public ConnectionStateHandler(GlassSdkPlugin plugin) { this.plugin = plugin; }

    public final void handleConnectionState(BluetoothDevice device, int state) {
        // The placeholder unknown is used only for logging and the event. macAddress is set only
        // from a real address that is not blank.
        String address = "unknown";
        if (device != null) { String bt = device.getAddress(); if (bt == null) bt = "unknown"; address = bt; }
        Log.d("GlassSdkPlugin", "onConnectionStateChanged: device=" + address + ", state=" + state);
        GlassSdkPlugin plugin = this.plugin;
        if (device != null) {
            String bt2 = device.getAddress();
            if (bt2 != null && !StringsKt.isBlank(bt2)) plugin.macAddress = device.getAddress();
        }
        // State 1 clears the mandatory-upgrade mark and re-registers the SDK listener before the
        // event goes out.
        if (state == 1) plugin.mandatoryUpgrade = false;
        if (state == 1) {
            GlassSdk.getInstance().getClass();
            GlassSdk.setListener(plugin.sdkClickListener);
            plugin.ensureEncodedStream(null);
        }
        Map<String, Object> event = MapsKt.mapOf(
                new Pair("device", address),
                new Pair("state", state)
        );
        plugin.dispatchEvent(event, "onConnectionStateChanged");
    }
}
