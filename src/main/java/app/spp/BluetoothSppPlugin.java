/*
 * Serves Flutter method calls for classic Bluetooth. It lists bonded devices, builds a candidate
 * list of devices connected on the A2DP and headset profiles plus bonded ones, queues SPP connect
 * attempts and writes on single-thread executors, asks the RCSP bluetooth manager for an audio
 * connection, and tears sessions down. Outgoing events are maps with an "event" key, posted to the
 * main thread through sendEvent. Shared state is the socket, guarded by socketLock, plus the
 * connecting/connected atomics and the destroyed/connectCancelled volatiles, which let disconnect
 * stop a bond wait running on another thread. A write is refused until the connected flag is set.
 */
package app.spp;

import app.speech.BluetoothConnectTask;
import app.speech.NamedThreadFactory;
import app.speech.SortComparator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.jieli.bluetooth.impl.rcsp.RCSPController;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class BluetoothSppPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Pause between bond-state checks in bondDevice; with the default 20000 ms bond timeout that
     * is at most about 100 checks.
     */
    private static final long BOND_POLL_INTERVAL_MS = 200;
    /**
     * Upper bound on waiting for both profile proxies in getClassicDeviceCandidates; when it
     * passes, TimeoutRunnable answers with whatever connected devices have been gathered so far.
     */
    private static final long CONNECTED_AUDIO_QUERY_TIMEOUT_MS = 3000;
    private static final String TAG = "BluetrumSpp";
    /**
     * Stands in for a missing "address" or "uuid" argument in connect, so absent values go through
     * the same validation as supplied ones.
     */
    private static final String UUID_PLACEHOLDER = "";
    public EventChannel eventChannel;
    public MethodChannel channel;
    /**
     * Set by onListen and cleared by onCancel.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Read and swapped only under socketLock; disconnect takes it out and nulls it there, so two
     * disconnects never close the same socket twice.
     */
    public BluetoothSocket socket;
    public Thread readerThread;
    public volatile boolean destroyed;
    /**
     * Set by disconnect and cleared by connect just before queuing a new attempt; bondDevice stops
     * polling as soon as it turns true.
     */
    public volatile boolean connectCancelled;
    public final Context context;
    public final Handler mainHandler;
    public final Object socketLock = new Object();
    /**
     * compareAndSet in connect lets only one attempt be in flight; failSession and disconnect
     * clear it.
     */
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Gates the write call; failSession and disconnect clear it.
     */
    public final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Single-thread executors run connect attempts one at a time and writes in submission order;
     * connect and write recreate either one if it has been shut down.
     */
    public ExecutorService connectExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
    public ExecutorService writeExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(3));

    public BluetoothSppPlugin(Context context){
        super();
        // Holds the application context rather than the passed one, so the plugin does not pin a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        // Main-looper handler; events and the candidate-query timeout go through it so they run on
        // the platform thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the map sent to Flutter for one device, with the keys address, name,
     * majorDeviceClass, isConnected and serviceUuids. A missing class becomes 0, missing UUIDs an
     * empty list and a missing name "", so no value in the map is null.
     */
    public static Map<String, Object> deviceToMap(
            BluetoothDevice bluetoothDevice,
            boolean isConnected) {
        List serviceUuidList;
        int majorDeviceClass;
        Object name;
        BluetoothClass bluetoothClass1= bluetoothDevice.getBluetoothClass();
        if (bluetoothClass1 != null) {
            majorDeviceClass = bluetoothClass1.getMajorDeviceClass();
        } else {
            majorDeviceClass = 0;
        }
        ParcelUuid[] uuids = bluetoothDevice.getUuids();
        List<String> serviceUuids = null;
        if (uuids != null) {
            List<String> serviceUuid = new ArrayList<>(uuids.length);
            serviceUuids = serviceUuid;
            for (ParcelUuid it : uuids) {
                serviceUuids.add(it.getUuid().toString());
            }
        }
        serviceUuidList = serviceUuids != null ? serviceUuids : EmptyList.INSTANCE;
        String name2 = bluetoothDevice.getName();
        if (name2 != null) {
            name = name2;
        } else {
            name = "";
        }
        Log.d(TAG, "Classic candidate name=" + name + ", address=" + bluetoothDevice.getAddress() + ", connected=" + isConnected + ", class=" + majorDeviceClass + ", uuids=" + serviceUuidList);
        String address = bluetoothDevice.getAddress();
        Pair<String, Object> keyValue = new Pair<>("address", address);
        String name3 = bluetoothDevice.getName();
        if (name3 == null) {
            name3 = "";
        }
        Pair<String, Object> keyValue2 = new Pair<>("name", name3);
        Pair<String, Object> keyValue3 = new Pair<>("majorDeviceClass", majorDeviceClass);
        Pair<String, Object> keyValue4 = new Pair<>("isConnected", isConnected);
        return MapsKt.mapOf(
                keyValue,
                keyValue2,
                keyValue3,
                keyValue4, new Pair<String, Object>("serviceUuids", serviceUuidList));
    }

    // Bit 2 of mask drops data, bit 4 drops message.
    public static void sendEvent(
            BluetoothSppPlugin plugin,
            String type,
            byte[] data,
            String message,
            int mask) {
        // For example, mask 6 clears both, so a "pairing" event carries only its "event" key,
        // while mask 2 keeps the message for "error" and "disconnected".
        if ((mask & 2) != 0) {
            data = null;
        }
        if ((mask & 4) != 0) {
            message = null;
        }
        Pair[] pairs = {new Pair("event", type)};
        LinkedHashMap m = new LinkedHashMap<>(MapsKt.mapCapacity(1));
        MapsKt.putAll(m, pairs);
        if (data != null) {
            m.put("data", data);
        }
        if (message != null) {
            m.put("message", message);
        }
        // The map is built on the calling thread, but delivery is posted to the main thread.
        plugin.mainHandler.post(new SppEventTask(plugin, m));
    }

    /**
     * Answers a getClassicDeviceCandidates call. It can be reached from both profile listeners,
     * from a failed proxy bind and from the timeout, so the done flag lets only the first caller
     * reply.
     */
    public static final void finishClassicCandidates(
            AtomicBoolean done,
            BluetoothSppPlugin plugin,
            Ref.ObjectRef timeoutHolder,
            BluetoothAdapter adapter,
            LinkedHashMap connectedDevices,
            MethodChannel.Result result) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        // Cancels the pending timeout so it does not run after the reply; if the timeout itself is
        // running, this is a no-op.
        plugin.mainHandler.removeCallbacks((Runnable) timeoutHolder.element);
        try {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(bondedDevices, 10));
            LinkedHashMap bondedByAddress = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (BluetoothDevice device : bondedDevices) {
                bondedByAddress.put(device.getAddress(), device);
            }
            LinkedHashMap candidates = new LinkedHashMap<>();
            Collection connectedValues = connectedDevices.values();
            // Connected devices go in first with isConnected true, and bonded ones are added only
            // when their address is absent. A device that is bonded and also playing on A2DP
            // therefore appears once, marked connected.
            for (BluetoothDevice device : (List<BluetoothDevice>) CollectionsKt.sortedWith(connectedValues, new SortComparator(6))) {
                candidates.put(device.getAddress(), deviceToMap(device, true));
            }
            for (BluetoothDevice device : (List<BluetoothDevice>) CollectionsKt.sortedWith(bondedByAddress.values(), new SortComparator(7))) {
                if (!candidates.containsKey(device.getAddress())) {
                    candidates.put(device.getAddress(), deviceToMap(device, false));
                }
            }
            Log.d(TAG, "Classic candidates: " + candidates.size() + ", connected: " + connectedDevices.size());
            Collection candidateValues = candidates.values();
            // The list keeps insertion order: sorted connected devices first, then the sorted
            // bonded rest.
            result.success(CollectionsKt.toList(candidateValues));
        } catch (SecurityException e) {
            result.error("permission_denied", e.getMessage(), null);
        }
    }

    /**
     * The counter starts at 2, one for each profile queried. For example, the first report takes
     * it to 1 and does nothing, and the second takes it to 0 and builds the reply.
     */
    public static final void countDownAndFinish(
            Ref.IntRef pendingCounter,
            AtomicBoolean done,
            BluetoothSppPlugin plugin,
            Ref.ObjectRef timeoutHolder,
            BluetoothAdapter adapter,
            LinkedHashMap connectedDevices,
            MethodChannel.Result result) {
        if (--pendingCounter.element <= 0) {
            finishClassicCandidates(done, plugin, timeoutHolder, adapter, connectedDevices, result);
        }
    }

    public final boolean hasConnectPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; below that it is treated as
        // granted. A check result of 0 is PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        return this.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0;
    }

    /**
     * Blocks its caller until the device is bonded, the deadline passes, or the plugin is
     * destroyed or the attempt cancelled. 12 is BOND_BONDED.
     */
    public final boolean bondDevice(BluetoothDevice device, long timeoutMs) {
        if (device.getBondState() == 12) {
            return true;
        }
        sendEvent(this, "pairing", null, null, 6);
        // createBond is started only in state 10 (BOND_NONE); a bond already in progress is just
        // waited on.
        if (device.getBondState() == 10 && !device.createBond()) {
            return false;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!this.destroyed && !this.connectCancelled && System.currentTimeMillis() < deadline) {
            if (device.getBondState() == 12) {
                return true;
            }
            try {
                Thread.sleep(BOND_POLL_INTERVAL_MS);
            } catch (InterruptedException unused) {
                // Restores the interrupt flag for the caller, since disconnect interrupts threads,
                // and reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Clears both flags, emits an "error" event with the message, then disconnects with emitEvent
     * true, so a "disconnected" event with the same reason follows.
     */
    public final void failSession(String message) {
        this.connecting.set(false);
        this.connected.set(false);
        sendEvent(this, "error", null, message, 2);
        disconnect(message, true);
    }

    public final void startReader(BluetoothSocket socket) {
        (this.readerThread = new Thread(new SppReader(socket, this), "BluetrumSppReader")).start();
    }

    public final void disconnect(String reason, boolean emitEvent) {
        // Setting this first makes a bondDevice loop on the connect thread exit at its next check.
        this.connectCancelled = true;
        this.connecting.set(false);
        this.connected.set(false);
        BluetoothSocket socket;
        synchronized (this.socketLock) {
            socket = this.socket;
            this.socket = null;
        }
        if (socket != null) {
            try {
                // Closed outside the lock, so a blocking close does not hold up other socketLock
                // users.
                socket.close();
            } catch (IOException e) {
                // ignored
            }
        }
        Thread thread = this.readerThread;
        this.readerThread = null;
        // The reader thread is not interrupted when it is the thread calling disconnect.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
        if (emitEvent) {
            sendEvent(this, "disconnected", null, reason, 2);
        }
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A null or unknown method name falls through to notImplemented.
        String str = call.method;
        if (str != null) {
            switch (str) {
                // Returns every bonded device, each marked isConnected false, sorted by
                // SortComparator(5).
                case "getBondedAudioDevices":
                    if (!hasConnectPermission()) {
                        result.error("permission_denied", "BLUETOOTH_CONNECT is not granted", null);
                        return;
                    }
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null && adapter.isEnabled()) {
                        try {
                            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                            ArrayList<Map<String, Object>> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bondedDevices, 10));
                            for (BluetoothDevice bluetoothDevice : bondedDevices) {
                                arrayList.add(deviceToMap(bluetoothDevice, false));
                            }
                            final List<Map<String, Object>> devices = CollectionsKt.sortedWith(arrayList, new SortComparator(5));
                            Log.d(TAG, "Bonded classic candidates: " + devices.size());
                            result.success(devices);
                            return;
                        } catch (SecurityException e) {
                            result.error("permission_denied", e.getMessage(), null);
                            return;
                        }
                    }
                    // Reached when there is no adapter or it is disabled.
                    result.error("bluetooth_unavailable", "Bluetooth adapter is unavailable or disabled", null);
                    return;
                case "getClassicDeviceCandidates":
                    if (!hasConnectPermission()) {
                        result.error("permission_denied", "BLUETOOTH_CONNECT is not granted", null);
                        return;
                    }
                    BluetoothAdapter adapter2 = BluetoothAdapter.getDefaultAdapter();
                    if (adapter2 != null && adapter2.isEnabled()) {
                        // State shared with both profile listeners and the timeout: the once-only
                        // done flag, the address-keyed connected map, the pending count of 2 and
                        // the holder through which the timeout can be cancelled.
                        AtomicBoolean done= new AtomicBoolean(false);
                        LinkedHashMap connectedDevices = new LinkedHashMap();
                        Ref.IntRef pendingCounter = new Ref.IntRef();
                        pendingCounter.element = 2;
                        Ref.ObjectRef timeoutHolder = new Ref.ObjectRef();
                        TimeoutRunnable timeoutRunnable= new TimeoutRunnable(done,this,timeoutHolder,adapter2,connectedDevices,result);
                        // Filled before postDelayed, so finishClassicCandidates can always remove
                        // the runnable.
                        timeoutHolder.element=timeoutRunnable;
                        this.mainHandler.postDelayed(timeoutRunnable, CONNECTED_AUDIO_QUERY_TIMEOUT_MS);
                        // Profile 2 is A2DP and 1 is HEADSET. When getProfileProxy returns false
                        // no callback will come, so the count is taken down directly. For example,
                        // if both binds fail, the count goes 2→1→0 and the reply lists bonded
                        // devices only.
                        if (!adapter2.getProfileProxy(this.context, new ProfileServiceListener(2,adapter2,connectedDevices,pendingCounter,done,this,timeoutHolder,result), 2)) {
                            countDownAndFinish(pendingCounter, done, this, timeoutHolder, adapter2, connectedDevices, result);
                        }
                        if (!adapter2.getProfileProxy(this.context, new ProfileServiceListener(1,adapter2,connectedDevices,pendingCounter,done,this,timeoutHolder,result), 1)) {
                            countDownAndFinish(pendingCounter, done, this, timeoutHolder, adapter2, connectedDevices, result);
                            return;
                        }
                        return;
                    }
                    result.error("bluetooth_unavailable", "Bluetooth adapter is unavailable or disabled", null);
                    return;
                case "write":
                    // Missing or empty data answers false without an error. Otherwise the bytes
                    // and the pending result are handed to SppWriteTask on writeExecutor.
                    byte[] bytes = (byte[]) call.argument("data");
                    if (bytes != null && bytes.length != 0) {
                        if (!this.connected.get()) {
                            result.error("not_connected", "SPP socket is not connected", null);
                            return;
                        }
                        if (this.connectExecutor.isShutdown()) {
                            ExecutorService newSingleThreadExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
                            this.connectExecutor = newSingleThreadExecutor;
                        }
                        if (this.writeExecutor.isShutdown()) {
                            ExecutorService newSingleThreadExecutor2 = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
                            this.writeExecutor = newSingleThreadExecutor2;
                        }
                        this.writeExecutor.execute(new SppWriteTask(this, bytes, result));
                        return;
                    }
                    result.success(false);
                    return;
                case "connect":
                    String trim=(String)call.argument("address");
                    // Trimmed before validation. The checks run in order: address, UUID,
                    // permission, then detached state.
                    String address= trim!=null?StringsKt.trim((CharSequence) trim).toString():null;
                    if (address==null)address= UUID_PLACEHOLDER;
                    String trim2=(String)call.argument("uuid");
                    String uuid= trim2!=null?StringsKt.trim((CharSequence) trim2).toString():null;
                    if (uuid==null)uuid=UUID_PLACEHOLDER;
                    Number number=(Number)call.argument("bondTimeoutMs");
                    // 20000 ms when the host gives no bondTimeoutMs.
                    long bondTimeoutMs= number!=null?number.longValue():20000L;
                    if(!BluetoothAdapter.checkBluetoothAddress(address)){
                        result.error("invalid_address","Invalid Bluetooth address",null);
                        return;
                    }
                    UUID sppUuid;
                    try{
                        sppUuid=UUID.fromString(uuid);
                    }catch(IllegalArgumentException e2){
                        result.error("invalid_uuid","Invalid SPP UUID",null);
                        return;
                    }
                    if(!hasConnectPermission()){
                        result.error("permission_denied","BLUETOOTH_CONNECT is not granted",null);
                        return;
                    }
                    if(this.destroyed){
                        result.error("destroyed","SPP plugin is detached",null);
                        return;
                    }
                    // A session that is still connected is dropped without a "disconnected" event
                    // before the new attempt starts.
                    if(this.connected.get())disconnect("Replacing stale SPP session",false);
                    if(!this.connecting.compareAndSet(false,true)){
                        // Another attempt is already in flight, so this call answers false and
                        // queues nothing.
                        result.success(false);
                        return;
                    }
                    if(this.connectExecutor.isShutdown()){
                        ExecutorService newSingleThreadExecutor3=java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
                        this.connectExecutor=newSingleThreadExecutor3;
                    }
                    if(this.writeExecutor.isShutdown()){
                        ExecutorService newSingleThreadExecutor4=java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
                        this.writeExecutor=newSingleThreadExecutor4;
                    }
                    // disconnect sets this flag, possibly just above, so it must be cleared here
                    // or bondDevice in the new attempt would give up at once.
                    this.connectCancelled=false;
                    this.connectExecutor.execute(new BluetoothConnectTask(this,address,sppUuid,bondTimeoutMs));
                    // True only means the attempt was queued, not that the socket opened.
                    result.success(true);
                    return;
                case "connectClassicAudio":
                    {
                        String trim3=(String)call.argument("address");
                        // This path needs only a valid address, permission and an enabled adapter;
                        // it leaves the SPP flags and socket alone.
                        String address2= trim3!=null?StringsKt.trim((CharSequence) trim3).toString():null;
                        if(address2==null)address2= "";
                        if(!BluetoothAdapter.checkBluetoothAddress(address2)){
                            result.error("invalid_address","Invalid Bluetooth address",null);
                            return;
                        }
                        if(!hasConnectPermission()){
                            result.error("permission_denied","BLUETOOTH_CONNECT is not granted",null);
                            return;
                        }
                        BluetoothAdapter adapter3=BluetoothAdapter.getDefaultAdapter();
                        if(adapter3!=null&&adapter3.isEnabled()){
                            try{
                                BluetoothDevice bluetoothDevice2=adapter3.getRemoteDevice(address2);
                                RCSPController.getInstance().getBluetoothManager()
                                        .startConnectByBreProfiles(bluetoothDevice2);
                                result.success(true);
                                return;
                            }catch(Throwable th){
                                Log.w("BluetrumSpp","Unable to request classic audio connection",th);
                                result.error("connect_failed",th.getMessage(),null);
                                return;
                            }
                        }
                        result.error("bluetooth_unavailable","Bluetooth adapter is unavailable or disabled",null);
                        return;
                    }
                case "disconnect":
                    // A host-requested disconnect emits no event and answers null.
                    disconnect("Disconnected by host", false);
                    result.success(null);
                    return;
            }
        }
        result.notImplemented();
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.eventSink = null;
    }
}
