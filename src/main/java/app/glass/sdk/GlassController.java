/*
 * Coordinates a glasses device through the RCSP controller singleton and reports outcomes to
 * Flutter method results and plugin event sinks. One lazily created instance keeps two groups of
 * shared state, each under its own lock. The first is the wallpaper request: `sendWallpaper`
 * stores it under `stateLock` and sends a custom command. `uploadWallpaperFile` later reads
 * `convertedPath` and posts a delayed upload, and `failRequest` clears it all through
 * `resetState`. The second is a chunked transfer under `transferLock`: `startWallpaperTransfer`
 * arms it, then `addReceivedChunk` and `setExpectedChunkCount` complete it in either order. Each
 * result is answered through an `AtomicBoolean` `compareAndSet`, so a caller gets at most one
 * reply.
 */
package app.glass.sdk;

import app.bridge.NativeTask;
import app.glass.BluetoothCallbacks;
import app.glass.ConnectionStateHandler;
import app.glass.ErrorReporter;
import app.glass.GlassSdkPlugin;
import app.glass.PendingCallHolder;
import app.glass.PluginHolder;
import app.glass.RcspEventCallbacks;
import app.glass.StartGuard;
import app.glass.TimeoutReporter;

import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import gallery.saver.GallerySaverHandler;
import kotlin.Pair;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bmp_convert.BmpConvert;
import com.jieli.lib.gif.GifConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GlassController {
    /**
     * Volatile so the double-checked locking in `getInstance` publishes a fully constructed
     * controller to other threads.
     */
    public static volatile GlassController instance;

    /**
     * Copy-on-write lists let callback threads iterate these while other threads add or remove
     * entries, without holding a lock.
     */
    public final CopyOnWriteArrayList<ConnectionStateHandler> listeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<PluginHolder> eventSinks = new CopyOnWriteArrayList<>();
    /**
     * Holds the last state passed to `notifyConnectionChanged`, starting at 2 before any change
     * arrives.
     */
    public int connectionState = 2;
    public final Handler mainHandler;
    public final WallpaperWatchOp deviceDataNotifier;
    public final BmpConvert bmpConverter;
    public final GifConverter gifConverter;

    /**
     * Guards the wallpaper request fields that `sendWallpaper` sets and `resetState` clears, so
     * readers see one request's values together.
     */
    public final Object stateLock = new Object();
    /**
     * Guards `pendingTransfer`, `receivedChunks` and `expectedChunkCount`, which chunk arrivals
     * and the count update change from different callbacks.
     */
    public final Object transferLock = new Object();
    public final ArrayList<String> receivedChunks = new ArrayList<>();
    /**
     * -1 means the total is not yet known, so chunks keep collecting until `setExpectedChunkCount`
     * supplies it.
     */
    public int expectedChunkCount = -1;
    public final Object requestLock = new Object();
    public StartGuard pendingRequest;
    public String wallpaperPath;
    public String convertedPath;
    public BluetoothDevice targetDevice;
    public boolean watchConnected;
    public int wallpaperWidth;
    public int wallpaperHeight;
    public int wallpaperTimes;
    public GallerySaverHandler pendingTransfer;
    public boolean registered;
    /**
     * Created once and kept in fields so `unregisterCallbacks` removes the same objects that
     * `registerCallbacks` added.
     */
    public final RcspEventCallbacks rcspEventCallback = new RcspEventCallbacks(3, this);
    public final BluetoothCallbacks bluetoothCallback = new BluetoothCallbacks(2, this);

    public GlassController() {
        // Main-looper handler used by `uploadWallpaperFile` to delay the upload task.
        Handler handler = new Handler(Looper.getMainLooper());
        this.mainHandler = handler;
        this.deviceDataNotifier = new WallpaperWatchOp(this);
        this.bmpConverter = new BmpConvert();
        this.gifConverter = GifConverter.getInstance();
    }

    public static GlassController getInstance() {
        if (instance == null) {
            synchronized (GlassController.class) {
                if (instance == null) {
                    instance = new GlassController();
                }
            }
        }
        return instance;
    }

    /**
     * Checks for a device, a non-empty path and an existing file before touching shared state.
     * Each check fails only the supplied guard through `failRequest`, which also resets any
     * earlier request. A negative `wallpaperTimes` is stored as 0, so -3 becomes 0.
     */
    public final void sendWallpaper(String wallpaperPath, int wallpaperWidth, int wallpaperHeight, int wallpaperTimes, StartGuard pendingRequest) {
        BluetoothDevice findConnectedDevice = findConnectedDevice();
        if (findConnectedDevice == null) {
            failRequest("Device is null", pendingRequest);
            return;
        }
        if (TextUtils.isEmpty(wallpaperPath)) {
            failRequest("Wallpaper file path is empty", pendingRequest);
            return;
        }
        if (!new File(wallpaperPath).exists()) {
            failRequest("Wallpaper file does not exist: " + wallpaperPath, pendingRequest);
            return;
        }
        synchronized (this.stateLock) {
            this.pendingRequest = pendingRequest;
            this.wallpaperPath = wallpaperPath;
            // Cleared so a converted file left by an earlier request is never uploaded for this
            // one; `uploadWallpaperFile` fails until a new path is set.
            this.convertedPath = null;
            this.targetDevice = findConnectedDevice;
            this.wallpaperWidth = wallpaperWidth;
            this.wallpaperHeight = wallpaperHeight;
            this.wallpaperTimes = Math.max(wallpaperTimes, 0);
        }
        // Switches the RCSP using device and the watch operation to the chosen device before any
        // command goes out.
        prepareWatchDevice(findConnectedDevice);
        for (PluginHolder pluginHolder : this.eventSinks) {
            // listeners take no action for this event
        }
        // Reads the stored device again and falls back to `findConnectedDevice` when the field is
        // null, as `getTargetDevice` does.
        BluetoothDevice targetDevice = getTargetDevice();
        if (targetDevice == null) {
            failRequest("Device is null", this.pendingRequest);
        } else {
            // The label and the `WallpaperStep` runnable go to `CommandStepCallback`, which
            // decides what follows this command.
            sendCustomCommand(targetDevice, new byte[]{}, "sendWallpaperTimesCommand", new WallpaperStep(this, 0));
        }
    }

    /**
     * Prefers the device RCSP is currently using, else the first connected one; null when neither
     * exists or the list is null.
     */
    public static BluetoothDevice findConnectedDevice() {
        BluetoothDevice usingDevice = RCSPController.getInstance().getUsingDevice();
        if (usingDevice != null) {
            return usingDevice;
        }
        List<BluetoothDevice> connectedDeviceList = RCSPController.getInstance().getConnectedDeviceList();
        if (connectedDeviceList == null || connectedDeviceList.isEmpty()) {
            return null;
        }
        return connectedDeviceList.get(0);
    }

    public final void registerCallbacks() {
        // The flag stops callbacks being added twice when this is called repeatedly.
        if (this.registered) {
            return;
        }
        RCSPController.getInstance().addBTRcspEventCallback(this.rcspEventCallback);
        RCSPController.getInstance().getBtOperation().registerBluetoothCallback(this.bluetoothCallback);
        this.registered = true;
    }

    public final void unregisterCallbacks() {
        if (!this.registered) {
            return;
        }
        RCSPController.getInstance().removeBTRcspEventCallback(this.rcspEventCallback);
        RCSPController.getInstance().getBtOperation().unregisterBluetoothCallback(this.bluetoothCallback);
        this.registered = false;
    }

    public static void notifyConnectionChanged(GlassController glassController, BluetoothDevice device, int i) {
        // The state is stored before listeners run, so a listener that reads `connectionState`
        // sees the new value.
        glassController.connectionState = i;
        for (ConnectionStateHandler connectionStateHandler : glassController.listeners) {
            connectionStateHandler.handleConnectionState(device, i);
        }
    }

    /**
     * Unlike `prepareWatchDevice`, this does not switch the RCSP using device and always sends the
     * connection notice, whatever `watchConnected` holds.
     */
    public final void notifyWatchConnection() {
        BluetoothDevice usingDevice = RCSPController.getInstance().getUsingDevice();
        if (usingDevice == null) {
            Log.d("", "notifyWallpaperWatchConnection ignored, usingDevice is null");
            return;
        }
        this.targetDevice = usingDevice;
        WallpaperWatchOp wallpaperWatchOp = this.deviceDataNotifier;
        wallpaperWatchOp.switchConnectedDevice(usingDevice);
        wallpaperWatchOp.notifyBtDeviceConnection(usingDevice, 1);
        this.watchConnected = true;
        Log.d("", "notifyWallpaperWatchConnection device = " + usingDevice.getAddress());
    }

    public final void sendCustomCommand(BluetoothDevice bluetoothDevice, byte[] bArr, String str, Runnable runnable) {
        CustomCmd customCmd = (CustomCmd) CommandBuilder.buildCustomCmd(bArr);
        // Each command gets its own `CommandStepCallback` holding the step name and the runnable
        // to continue with.
        RCSPController.getInstance().sendRcspCommand(bluetoothDevice, customCmd, new CommandStepCallback(this, str, runnable));
    }

    /**
     * Completes the supplied guard and, if it is a different object, the stored `pendingRequest`
     * as well. `completeOnce` uses each guard's done flag, so a guard already answered is not
     * answered again. All request state is then cleared.
     */
    public final void failRequest(String str, StartGuard pendingCallback) {
        if (pendingCallback != null) {
            GlassSdkPlugin.completeOnce(pendingCallback.done, pendingCallback.plugin, pendingCallback.callback, str, null);
        }
        StartGuard startGuard = this.pendingRequest;
        if (startGuard != null && startGuard != pendingCallback) {
            GlassSdkPlugin.completeOnce(startGuard.done, startGuard.plugin, startGuard.callback, str, null);
        }
        for (PluginHolder pluginHolder : this.eventSinks) {
            // listeners take no action for this event
        }
        resetState();
    }

    /**
     * Needs a current using device, non-empty text and an operation of exactly 1, 0 or -1; any
     * other operation value fails without sending.
     */
    public final void sendBarrage(String str, int i, PendingCallHolder pendingCallHolder) {
        BluetoothDevice usingDevice = RCSPController.getInstance().getUsingDevice();
        if (usingDevice == null) {
            failWithCallback("Device is null", pendingCallHolder);
            return;
        }
        if (TextUtils.isEmpty(str)) {
            failWithCallback("Barrage content is empty", pendingCallHolder);
            return;
        }
        if (i != 1 && i != 0 && i != -1) {
            failWithCallback("Invalid barrage operation: " + i, pendingCallHolder);
            return;
        }
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        // frame: 0xAA 0xF0, start marker, UTF-8 text, end marker, 0x55
        byte[] bArr = new byte[bytes.length + 5];
        // Java bytes are signed, so -86 and -16 store 0xAA and 0xF0.
        bArr[0] = -86;
        bArr[1] = -16;
        if (i == 1) {
            bArr[2] = 60;
            bArr[bArr.length - 2] = 61;
        } else if (i == 0) {
            bArr[2] = 62;
            bArr[bArr.length - 2] = 63;
        } else {
            bArr[2] = 65;
            bArr[bArr.length - 2] = 66;
        }
        System.arraycopy(bytes, 0, bArr, 3, bytes.length);
        // 85 is 0x55, the closing byte.
        bArr[bArr.length - 1] = 85;
        RCSPController.getInstance().sendRcspCommand(usingDevice, (CustomCmd) CommandBuilder.buildCustomCmd(bArr), new BarrageCommandCallback(this, str, i, pendingCallHolder));
    }

    /**
     * Answers the pending call at most once. The first caller to flip `cancelled` removes the
     * timeout runnable and posts the error to the plugin handler. Later calls, or a timeout that
     * already fired, find the flag set and do nothing.
     */
    public final void failWithCallback(String str, PendingCallHolder pendingCallHolder) {
        if (pendingCallHolder != null) {
            AtomicBoolean cancelled = pendingCallHolder.cancelled;
            GlassSdkPlugin glassSdkPlugin = pendingCallHolder.plugin;
            TimeoutReporter callback = pendingCallHolder.callback;
            MethodChannel.Result result = pendingCallHolder.client;
            Handler handler = glassSdkPlugin.handler;
            // complete the call only once and drop its pending timeout
            if (cancelled.compareAndSet(false, true)) {
                handler.removeCallbacks(callback);
                handler.post(new ErrorReporter(result, str, null, 2));
            }
        }
        for (PluginHolder pluginHolder : this.eventSinks) {
            // listeners take no action for this event
        }
    }

    /**
     * The pending handler, chunk list and count are reset before the request is sent, so chunks
     * left from an earlier transfer cannot join this one.
     */
    public final void startWallpaperTransfer(GallerySaverHandler pendingCallHolder) {
        BluetoothDevice usingDevice = RCSPController.getInstance().getUsingDevice();
        if (usingDevice == null) {
            failTransfer("Device is null", pendingCallHolder);
            return;
        }
        synchronized (this.transferLock) {
            this.pendingTransfer = pendingCallHolder;
            this.receivedChunks.clear();
            this.expectedChunkCount = -1;
        }
        CustomCmd customCmd = (CustomCmd) CommandBuilder.buildCustomCmd(new byte[]{});
        RCSPController.getInstance().sendRcspCommand(usingDevice, customCmd, new WallpaperCallback(this, 2));
    }

    /**
     * Empty chunks are ignored. The transfer completes only once the count is known and reached.
     * For example, with 3 expected, the third chunk triggers completion. A snapshot copy and the
     * handler are taken under the lock, and the callback runs after the lock is released.
     */
    public final void addReceivedChunk(String str) {
        GallerySaverHandler pendingCallHolder;
        ArrayList arrayList;
        if (TextUtils.isEmpty(str)) {
            return;
        }
        synchronized (this.transferLock) {
            this.receivedChunks.add(str);
            if (this.expectedChunkCount >= 0 && this.receivedChunks.size() >= this.expectedChunkCount) {
                arrayList = new ArrayList(this.receivedChunks);
                pendingCallHolder = this.pendingTransfer;
                this.pendingTransfer = null;
                this.receivedChunks.clear();
                this.expectedChunkCount = -1;
            } else {
                pendingCallHolder = null;
                arrayList = null;
            }
        }
        if (arrayList != null) {
            finishTransfer(arrayList, pendingCallHolder);
        }
    }

    /**
     * Negative counts clamp to 0. A count of 0, or one already reached, completes at once with
     * whatever has arrived, possibly an empty list. For example, with 2 chunks held, a count of 2
     * completes but a count of 5 waits for three more chunks.
     */
    public final void setExpectedChunkCount(int i) {
        GallerySaverHandler pendingCallHolder;
        ArrayList arrayList;
        int max = Math.max(i, 0);
        synchronized (this.transferLock) {
            this.expectedChunkCount = max;
            if (max != 0 && this.receivedChunks.size() < this.expectedChunkCount) {
                pendingCallHolder = null;
                arrayList = null;
            } else {
                arrayList = new ArrayList(this.receivedChunks);
                pendingCallHolder = this.pendingTransfer;
                this.pendingTransfer = null;
                this.receivedChunks.clear();
                this.expectedChunkCount = -1;
            }
        }
        for (PluginHolder pluginHolder : this.eventSinks) {
            // listeners take no action for this event
        }
        if (arrayList != null) {
            finishTransfer(arrayList, pendingCallHolder);
        }
    }

    /**
     * The handler's four slots hold the done flag, the plugin, the timeout runnable and the
     * Flutter result. On the first completion, the timeout is removed and the chunk list is posted
     * through `NativeTask`.
     */
    public final void finishTransfer(ArrayList arrayList, GallerySaverHandler gallerySaverHandler) {
        if (gallerySaverHandler != null) {
            AtomicBoolean done = (AtomicBoolean) gallerySaverHandler.first;
            Handler handler = ((GlassSdkPlugin) gallerySaverHandler.second).handler;
            TimeoutReporter timeout = (TimeoutReporter) gallerySaverHandler.third;
            MethodChannel.Result result = (MethodChannel.Result) gallerySaverHandler.fourth;
            // complete the call only once and drop its pending timeout
            if (done.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout);
                handler.post(new NativeTask(result, arrayList, 5));
            }
        }
        for (PluginHolder pluginHolder : this.eventSinks) {
            // listeners take no action for this event
        }
    }

    /**
     * Fails the supplied handler and also the stored pending one when it differs, each at most
     * once through its done flag. The transfer state is then cleared under the lock.
     */
    public final void failTransfer(String str, GallerySaverHandler pendingCallHolder) {
        if (pendingCallHolder != null) {
            AtomicBoolean done = (AtomicBoolean) pendingCallHolder.first;
            GlassSdkPlugin glassSdkPlugin = (GlassSdkPlugin) pendingCallHolder.second;
            TimeoutReporter timeout = (TimeoutReporter) pendingCallHolder.third;
            MethodChannel.Result result = (MethodChannel.Result) pendingCallHolder.fourth;
            Handler handler = glassSdkPlugin.handler;
            if (done.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout);
                handler.post(new ErrorReporter(result, str, null, 1));
            }
        }
        GallerySaverHandler gallerySaverHandler = this.pendingTransfer;
        if (gallerySaverHandler != null && gallerySaverHandler != pendingCallHolder) {
            AtomicBoolean done2 = (AtomicBoolean) gallerySaverHandler.first;
            GlassSdkPlugin glassSdkPlugin2 = (GlassSdkPlugin) gallerySaverHandler.second;
            TimeoutReporter timeout2 = (TimeoutReporter) gallerySaverHandler.third;
            MethodChannel.Result result2 = (MethodChannel.Result) gallerySaverHandler.fourth;
            Handler handler2 = glassSdkPlugin2.handler;
            if (done2.compareAndSet(false, true)) {
                handler2.removeCallbacks(timeout2);
                handler2.post(new ErrorReporter(result2, str, null, 1));
            }
        }
        for (PluginHolder pluginHolder : this.eventSinks) {
            // listeners take no action for this event
        }
        synchronized (this.transferLock) {
            this.pendingTransfer = null;
            this.receivedChunks.clear();
            this.expectedChunkCount = -1;
        }
    }

    /**
     * Returns every wallpaper request field to its empty value. Clearing `watchConnected` makes
     * the next `prepareWatchDevice` send the connection notice again.
     */
    public final void resetState() {
        synchronized (this.stateLock) {
            this.pendingRequest = null;
            this.wallpaperPath = null;
            this.convertedPath = null;
            this.targetDevice = null;
            this.watchConnected = false;
            this.wallpaperWidth = 0;
            this.wallpaperHeight = 0;
            this.wallpaperTimes = 0;
        }
    }

    /**
     * Returns the stored device while holding the lock. Only when that is null does it query RCSP,
     * and it does so outside the lock.
     */
    public final BluetoothDevice getTargetDevice() {
        synchronized (this.stateLock) {
            BluetoothDevice bluetoothDevice = this.targetDevice;
            if (bluetoothDevice != null) {
                return bluetoothDevice;
            }
        }
        return findConnectedDevice();
    }

    /**
     * The connection notice goes to the watch operation only on the first call after a reset;
     * later calls just switch devices.
     */
    public final void prepareWatchDevice(BluetoothDevice bluetoothDevice) {
        RCSPController.getInstance().switchUsingDevice(bluetoothDevice);
        WallpaperWatchOp wallpaperWatchOp = this.deviceDataNotifier;
        wallpaperWatchOp.switchConnectedDevice(bluetoothDevice);
        if (!this.watchConnected) {
            wallpaperWatchOp.notifyBtDeviceConnection(bluetoothDevice, 1);
            this.watchConnected = true;
        }
        Log.d("", "prepareWallpaperWatchDevice device = " + bluetoothDevice.getAddress());
    }

    public final void notifyListenersIdle() {
        for (PluginHolder pluginHolder : this.eventSinks) {
            // listeners take no action for this event
        }
    }

    public static void notifyStaticIdle(GlassController glassController) {
        for (PluginHolder pluginHolder : glassController.eventSinks) {
            // listeners take no action for this event
        }
    }

    /**
     * Success means result code 0. Every registered sink receives its own event map, with a log
     * line for each.
     */
    public final void notifyKeyFunctionSet(int i) {
        boolean z = i == 0;
        for (PluginHolder pluginHolder : this.eventSinks) {
            Log.d("GlassSdkPlugin", "onKeyFunctionSet: resultCode=" + i + ", success=" + z);
            pluginHolder.plugin.dispatchEvent(MapsKt.mapOf(new Pair[]{new Pair("resultCode", Integer.valueOf(i)), new Pair("success", Boolean.valueOf(z))}), "onKeyFunctionSet");
        }
    }

    /**
     * Bytes become signed `Integer` values, so 0xFF appears as -1 in the list. Null data produces
     * an empty list rather than null.
     */
    public static void notifyKeyFunctionGet(GlassController glassController, byte[] bArr, boolean z) {
        for (PluginHolder pluginHolder : glassController.eventSinks) {
            Object data;
            if (bArr != null) {
                ArrayList arrayList = new ArrayList(bArr.length);
                data = arrayList;
                for (byte b : bArr) {
                    arrayList.add(Integer.valueOf(b));
                }
            } else {
                data = CollectionsKt.emptyList();
            }
            StringBuilder sb = new StringBuilder("onKeyFunctionGet: success=");
            sb.append(z);
            sb.append(", data=");
            sb.append(data);
            Log.d("GlassSdkPlugin", sb.toString());
            pluginHolder.plugin.dispatchEvent(MapsKt.mapOf(new Pair[]{new Pair("data", data), new Pair("success", Boolean.valueOf(z))}), "onKeyFunctionGet");
        }
    }

    /**
     * Input must be a non-empty multiple of 3 bytes; each value is masked with 255 so it is read
     * unsigned. For example, 6 bytes build two settings, while 4 bytes build none and report -1
     * without calling RCSP.
     */
    public final void configKeySettings(byte[] bArr) {
        RCSPController rcspController = RCSPController.getInstance();
        ArrayList arrayList = new ArrayList();
        // each key setting is three bytes: key number, action, function
        if (bArr.length != 0 && bArr.length % 3 == 0) {
            for (int i = 0; i < bArr.length; i += 3) {
                ADVInfoResponse.KeySettings keySettings = new ADVInfoResponse.KeySettings();
                keySettings.setKeyNum(bArr[i] & 255);
                keySettings.setAction(bArr[i + 1] & 255);
                keySettings.setFunction(bArr[i + 2] & 255);
                arrayList.add(keySettings);
            }
        }
        if (arrayList.isEmpty()) {
            rcspController.getUsingDevice();
            notifyKeyFunctionSet(-1);
            return;
        }
        RCSPController.getInstance().configKeySettings(RCSPController.getInstance().getUsingDevice(), arrayList, new WallpaperCallback(this, 3));
    }

    /**
     * Data is forwarded only when it comes from the stored target device or from RCSP's current
     * using device.
     */
    public static void onDeviceDataReceived(GlassController glassController, BluetoothDevice bluetoothDevice, byte[] bArr) {
        if (!BluetoothUtil.deviceEquals(bluetoothDevice, glassController.getTargetDevice()) && !BluetoothUtil.deviceEquals(bluetoothDevice, RCSPController.getInstance().getUsingDevice())) {
            return;
        }
        glassController.deviceDataNotifier.notifyReceiveDeviceData(bluetoothDevice, bArr);
    }

    /**
     * Fails the stored request when there is no device or no converted path. Otherwise it prepares
     * the device and posts the upload task to the main handler after 1000 ms.
     */
    public static void uploadWallpaperFile(GlassController glassController) {
        BluetoothDevice targetDevice = glassController.getTargetDevice();
        String path;
        synchronized (glassController.stateLock) {
            path = glassController.convertedPath;
        }
        if (targetDevice == null) {
            glassController.failRequest("Device is null", glassController.pendingRequest);
            return;
        }
        if (TextUtils.isEmpty(path)) {
            glassController.failRequest("Converted wallpaper path is empty", glassController.pendingRequest);
            return;
        }
        glassController.prepareWatchDevice(targetDevice);
        Log.d("", "uploadWallpaperFile createWatchFile device = " + targetDevice.getAddress() + ", path = " + path);
        glassController.mainHandler.postDelayed(new WatchFileUploadTask(glassController, path, targetDevice), 1000L);
    }

    /**
     * Disconnects through RCSP first, then drops classic profiles if the device is still connected
     * by profile.
     */
    public static void disconnectDevice(Context context, String str) {
        BluetoothDevice remoteDevice = BluetoothUtil.getRemoteDevice(context, str);
        RCSPController.getInstance().disconnectDevice(remoteDevice);
        if (remoteDevice != null && RCSPController.getInstance().getBluetoothManager().isConnectedByProfile(remoteDevice)) {
            Log.d("", "Disconnect classic profiles: " + remoteDevice.getAddress());
            RCSPController.getInstance().getBluetoothManager().disconnectByProfiles(remoteDevice);
        }
    }

    /**
     * An empty map reports idle without configuring anything. Each entry is sent as its own EQ
     * command, with a null key used as mode 0. Each callback gets a one-entry map from that mode
     * to its value.
     */
    public final void setEqInfo(LinkedHashMap linkedHashMap) {
        if (linkedHashMap.isEmpty()) {
            RCSPController.getInstance().getUsingDevice();
            notifyListenersIdle();
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            EqInfo eqInfo = new EqInfo();
            Object key = entry.getKey();
            eqInfo.setMode(key == null ? 0 : ((Integer) key).intValue());
            eqInfo.setValue((byte[]) entry.getValue());
            HashMap hashMap = new HashMap();
            hashMap.put(Integer.valueOf(eqInfo.getMode()), eqInfo.getValue());
            RCSPController.getInstance().configEqInfo(RCSPController.getInstance().getUsingDevice(), eqInfo, new WallpaperCallback(this, hashMap, 6));
        }
    }
}
