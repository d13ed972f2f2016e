/*
 * Collects the devices currently connected on one Bluetooth profile for a
 * getClassicDeviceCandidates call, adding them by address to a map shared with the other profile's
 * listener. Each listener takes the shared pending count down once, and the last one, or the
 * timeout, builds the reply through BluetoothSppPlugin.finishClassicCandidates. profileType is
 * used only in the log message.
 */
package app.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

public final class ProfileServiceListener implements BluetoothProfile.ServiceListener {
    public final BluetoothAdapter adapter;
    public final AtomicBoolean done;
    public final LinkedHashMap connectedDevices;
    public final int profileType;
    public final MethodChannel.Result result;
    public final Ref.IntRef pendingCounter;
    public final BluetoothSppPlugin plugin;
    public final Ref.ObjectRef timeoutHolder;

    public ProfileServiceListener(int i, BluetoothAdapter bluetoothAdapter, LinkedHashMap linkedHashMap, Ref.IntRef pendingCounter, AtomicBoolean atomicBoolean, BluetoothSppPlugin bluetoothSppPlugin, Ref.ObjectRef timeoutHolder, MethodChannel.Result methodResult) {
        profileType = i;
        this.adapter = bluetoothAdapter;
        connectedDevices = linkedHashMap;
        this.pendingCounter = pendingCounter;
        done = atomicBoolean;
        this.plugin = bluetoothSppPlugin;
        this.timeoutHolder = timeoutHolder;
        result = methodResult;
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Keyed by address, so a device connected on both profiles is stored once.
        try {
            Iterator<BluetoothDevice> it = proxy.getConnectedDevices().iterator();
            while (it.hasNext()) {
                BluetoothDevice next = it.next();
                connectedDevices.put(next.getAddress(), next);
            }
        } catch (SecurityException e) {
            Log.w("BluetrumSpp", "Unable to query connected profile " + profileType, e);
        } finally {
            adapter.closeProfileProxy(profile, proxy);
            BluetoothSppPlugin.countDownAndFinish(pendingCounter, done, this.plugin, timeoutHolder, adapter, connectedDevices, result);
        }
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceDisconnected(int profile) {
    }
}
