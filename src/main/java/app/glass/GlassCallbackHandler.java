/*
 * Central listener that turns device, OTA and audio-decode callbacks into named events through
 * GlassSdkPlugin.dispatchEvent. As the Flutter event stream handler, it sets and clears
 * plugin.eventSink, and on subscribe it replays the cached battery map, EQ preset and ANC mode so
 * a late listener sees the current state. Record state lives in plugin.recording, which the record
 * callbacks share. Thumbnail, record and status updates go to the optional plugin action handlers
 * before the event is dispatched. Each OTA end callback calls resumeMainCallbacksAfterBleOta
 * before reporting.
 */
package app.glass;

import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import prilaza.sdk.action.PluginActionHandler;
import app.bridge.ProbeFunction;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import android.util.Log;

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class GlassCallbackHandler implements EventChannel.StreamHandler, IUpgradeCallback, OnDecodeStreamCallback {
    public final GlassSdkPlugin plugin;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink event) {
        GlassSdkPlugin glassSdkPlugin = plugin;
        // The sink is stored first. Each cached value below is then re-dispatched only if it has
        // been set.
        glassSdkPlugin.eventSink = event;

        // Battery map cached by reportDeviceBattery.
        Object battery = glassSdkPlugin.pendingObject;
        if (battery != null) {
            glassSdkPlugin.dispatchEvent(battery, "onDeviceBattery");
        }

        Object eqPreset = glassSdkPlugin.pendingData;
        if (eqPreset != null) {
            glassSdkPlugin.dispatchEvent(eqPreset, "onEqPresetChanged");
        }

        // ANC mode cached by AncModeDebouncer.applyAncMode.
        Number ancMode = glassSdkPlugin.pendingInteger;
        if (ancMode != null) {
            glassSdkPlugin.dispatchEvent(ancMode.intValue(), "onScreenHealthAncModeChanged");
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // Only the sink is cleared. The cached values stay, so the next onListen replays them
        // again.
        plugin.eventSink = null;
    }

    public void reportDeviceBattery(Integer left, Integer right, Integer caseLevel) {
        Log.d("GlassSdkPlugin", "onDeviceBattery: left=" + left + ", right=" + right + ", case=" + caseLevel);
        // Any of the three levels may be null, and the map still always carries the left, right
        // and case keys.
        Map mapOf = MapsKt.mapOf(
                new Pair("left", left),
                new Pair("right", right),
                new Pair("case", caseLevel)
        );
        // Cached before dispatch so onListen can replay the latest battery map.
        plugin.pendingObject = mapOf;
        plugin.dispatchEvent(mapOf, "onDeviceBattery");
    }

    public void reportRecordState(boolean isRecording) {
        Log.d("GlassSdkPlugin", "onDeviceRecordState: " + isRecording);

        // Only a stop clears the flag here. A true report leaves recording as it was, but it is
        // still forwarded and dispatched.
        if (!isRecording) {
            plugin.recording = false;
        }

        PluginActionHandler action = plugin.wifiCallbackB;
        if (action != null) {
            action.invoke(Boolean.valueOf(isRecording));
        }

        plugin.dispatchEvent(isRecording, "onDeviceRecordState");
    }

    public void reportDeviceStatus(int status) {
        Log.d("GlassSdkPlugin", "onDeviceStatusChanged: " + status);

        // Status 3 sets recording and emits true. Status 5 or 0 emits false only while recording
        // is set, so repeated 5 or 0 statuses produce a single false event. Every status is still
        // forwarded and sent as onDeviceStatusChanged.
        if (status == 3) {
            plugin.recording = true;
            plugin.dispatchEvent(Boolean.TRUE, "onDeviceRecordState");
        } else if ((status == 5 || status == 0) && plugin.recording) {
            plugin.recording = false;
            plugin.dispatchEvent(Boolean.FALSE, "onDeviceRecordState");
        }

        PluginActionHandler action = plugin.wifiCallbackC;
        if (action != null) {
            action.invoke(Integer.valueOf(status));
        }

        plugin.dispatchEvent(status, "onDeviceStatusChanged");
    }

    public void reportThumbnail(byte[] data) {
        // data must be non-null, because its length is read for the log before anything else.
        Log.d("GlassSdkPlugin", "onThumbnailData: " + data.length + " bytes");

        PluginActionHandler action = plugin.wifiCallbackA;
        if (action != null) {
            action.invoke(data);
        }

        plugin.dispatchEvent(data, "onThumbnailData");
    }

    public void reportWifiIpPath(String ip, String path) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        Intrinsics.checkNotNullParameter(path, "path");
        Log.d("GlassSdkPlugin", "onWifiDownloadInfo: ip=" + ip + ", path=" + path);
        Map mapOf = MapsKt.mapOf(
                new Pair("ip", ip),
                new Pair("path", path)
        );
        plugin.dispatchEvent(mapOf, "onWifiIpPathReceived");
    }

    public void reportHotspotStarted(String mac) {
        // String.concat throws on a null mac, so callers must pass a non-null address. isSuccess
        // is always true here.
        Log.d("GlassSdkPlugin", "onWifiHotspotStartSuccess: isSuccess=true, mac=".concat(mac));
        Map mapOf = MapsKt.mapOf(
                new Pair("isSuccess", Boolean.TRUE),
                new Pair("mac", mac)
        );
        plugin.dispatchEvent(mapOf, "onWifiHotspotStartSuccess");
    }

    public void reportWifiInfo(String ssid, String pwd) {
        Intrinsics.checkNotNullParameter(ssid, "ssid");
        Intrinsics.checkNotNullParameter(pwd, "pwd");
        // The password is masked in the log but sent unmasked in the event map.
        Log.d("GlassSdkPlugin", "onWifiInfoReceived: ssid=" + ssid + ", pwd=***");
        Map mapOf = MapsKt.mapOf(
                new Pair("ssid", ssid),
                new Pair("pwd", pwd)
        );
        plugin.dispatchEvent(mapOf, "onWifiInfoReceived");
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStartOTA() {
        GlassSdkPlugin glassSdkPlugin = plugin;
        glassSdkPlugin.dispatchEvent(null, "onBleOTAStarted");
    }

    @Override
    public void onProgress(int status, float progress) {
        GlassSdkPlugin glassSdkPlugin = plugin;
        // The float progress is truncated toward zero, then clamped to 0..100. For example, 42.9
        // becomes 42 and 103.5 becomes 100.
        Integer percent = RangesKt.coerceIn((int) progress, 0, 100);
        glassSdkPlugin.dispatchEvent(percent, "onBleOTAProgress");
    }

    @Override
    public void onStopOTA() {
        GlassSdkPlugin glassSdkPlugin = plugin;
        // Resumption is requested before the result event, as in onCancelOTA and both error paths
        // that follow.
        glassSdkPlugin.resumeMainCallbacksAfterBleOta();
        Map mapOf = MapsKt.mapOf(
                new Pair("success", Boolean.TRUE),
                new Pair("message", null)
        );
        glassSdkPlugin.dispatchEvent(mapOf, "onBleOTAResult");
    }

    @Override
    public void onCancelOTA() {
        GlassSdkPlugin glassSdkPlugin = plugin;
        glassSdkPlugin.resumeMainCallbacksAfterBleOta();
        glassSdkPlugin.dispatchEvent(null, "onBleOTACanceled");
    }

    @Override
    public void onError(BaseError baseError) {
        GlassSdkPlugin glassSdkPlugin = plugin;
        glassSdkPlugin.resumeMainCallbacksAfterBleOta();
        String message;
        // Falls back to a fixed message when the error or its message is null, so a failure result
        // always carries a non-null message.
        if (baseError == null || (message = baseError.getMessage()) == null) {
            message = "蓝牙OTA失败";
        }
        Map mapOf = MapsKt.mapOf(
                new Pair("success", Boolean.FALSE),
                new Pair("message", message)
        );
        glassSdkPlugin.dispatchEvent(mapOf, "onBleOTAResult");
    }

    @Override
    public void onError(int code, String message) {
        // Decoder errors are only logged, and no event reaches Flutter.
        Log.w("GlassSdkPlugin", "Jieli OPUS decode error (native return): code=" + code + ", message=" + message);
    }

    @Override
    public void onNeedReconnect(String address, boolean useAdv) {
        // A null address becomes an empty string, so the event map never holds a null address.
        if (address == null) {
            address = "";
        }
        Map mapOf = MapsKt.mapOf(
                new Pair("address", address),
                new Pair("useADV", Boolean.valueOf(useAdv))
        );
        plugin.dispatchEvent(mapOf, "onBleOTAReconnect");
    }

    @Override
    public void onComplete(String path) {
    }

    @Override
    public void onDecodeStream(byte[] data) {
        // Null or empty buffers are skipped entirely, including the running byte total.
        if (data != null && data.length != 0) {
            // Running total of decoded bytes. RecordStateHandler resets it to 0 when a record
            // session enters state 1.
            plugin.outputByteCount += data.length;
            int index = 0;

            List list;
            // Keeps at most the first 16 bytes for the log preview. For example, a 40-byte buffer
            // yields 16 entries and a 10-byte buffer yields all 10.
            if (data.length > 16) {
                ArrayList arrayList = new ArrayList(16);
                int taken = 0;
                for (byte value : data) {
                    arrayList.add(Byte.valueOf(value));
                    int next = taken + 1;
                    if (next == 16) {
                        break;
                    }
                    taken = next;
                }
                list = arrayList;
            } else {
                list = ArraysKt.toList(data);
            }

            // A limit of -1 means joinToString does not truncate, so the 16-byte cap above is what
            // bounds the preview.
            String first16 = CollectionsKt.joinToString(list, " ", "", "", -1, "...", new ProbeFunction(12));
            double d = 0.0;

            int minSample = Integer.MAX_VALUE;
            int maxSample = Integer.MIN_VALUE;
            int sampleCount = 0;

            // 16-bit little-endian PCM samples
            while (index + 1 < data.length) {
                // The low byte comes first and the high byte is shifted by 8, then the value is
                // narrowed to short to get the sign. For example, 0x34,0x12 gives 4660 and
                // 0xFF,0xFF gives -1. A trailing odd byte is never read.
                short sample = (short) ((data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8));
                minSample = Math.min(minSample, sample);
                maxSample = Math.max(maxSample, sample);
                // Summed in a double. The largest square, 32768 squared, is 2^30 and still fits in
                // an int.
                d += sample * sample;
                sampleCount++;
                index += 2;
            }

            // A 1-byte buffer has no samples, so the RMS stays 0.0 and min/max log as the Integer
            // extremes.
            if (sampleCount != 0) {
                // Root mean square. For example, samples 3 and -4 give sqrt((9+16)/2) ≈ 3.5.
                d = Math.sqrt(d / sampleCount);
            }

            String format = String.format("%.1f", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1));
            StringBuilder builder = new StringBuilder("Jieli OPUS decoded PCM: bytes=").append(data.length).append(", samples=").append(sampleCount).append(", total=");
            builder.append(plugin.outputByteCount).append(", min=").append(minSample).append(", max=");
            Log.d("GlassSdkPlugin", builder.append(maxSample).append(", rms=").append(format).append(", first16=").append(first16).toString());

            // The decoded PCM is sent as onRecordData only while no audioSession is set. Otherwise
            // only the log line is produced.
            if (GlassSdkPlugin.audioSession == null) {
                plugin.dispatchEvent(data, "onRecordData");
            }
        }
    }

    public GlassCallbackHandler(GlassSdkPlugin glassSdkPlugin) {
        this.plugin = glassSdkPlugin;
    }
}
