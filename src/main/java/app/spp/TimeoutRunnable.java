/*
 * Runs on the main handler CONNECTED_AUDIO_QUERY_TIMEOUT_MS after a getClassicDeviceCandidates
 * call starts, in case a profile proxy never reports back. It replies with the connected devices
 * gathered so far plus the bonded ones. If a listener has already replied, the shared done flag
 * makes the call do nothing.
 */
package app.spp;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

public final class TimeoutRunnable implements Runnable {
    public final AtomicBoolean done;
    public final BluetoothSppPlugin plugin;
    public final Ref.ObjectRef timeoutHolder;
    public final BluetoothAdapter adapter;
    public final LinkedHashMap connectedDevices;
    public final MethodChannel.Result result;

    public TimeoutRunnable(AtomicBoolean atomicBoolean, BluetoothSppPlugin bluetoothSppPlugin, Ref.ObjectRef timeoutHolder, BluetoothAdapter bluetoothAdapter, LinkedHashMap linkedHashMap, MethodChannel.Result methodResult) {
        this.done = atomicBoolean;
        this.plugin = bluetoothSppPlugin;
        this.timeoutHolder = timeoutHolder;
        this.adapter = bluetoothAdapter;
        this.connectedDevices = linkedHashMap;
        this.result = methodResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Log.w("BluetrumSpp", "Connected audio profile query timed out");
        // Passing its own holder means the removeCallbacks inside finishClassicCandidates touches
        // only this runnable, which is already running.
        BluetoothSppPlugin.finishClassicCandidates(this.done, this.plugin, this.timeoutHolder, this.adapter, this.connectedDevices, this.result);
    }
}
