/*
 * Process-wide holder for custom-command state that turns short device responses into actions: a
 * battery-support reply may send one fixed custom packet, and an ANC reply is validated and then
 * pushed to the plugin listener and to any waiting debouncer. Paired left and right frames are
 * handed to a single worker thread. State is shared through public fields, and TwsSettingsCallback
 * and GlassCallbackAdapter read listener to report battery levels, so a null listener silences all
 * of them. Callers obtain the object through getInstance so every caller shares the same fields.
 */
package app.dispatch;

import app.bridge.MethodCallRouter;

import app.glass.AncModeDebouncer;
import app.glass.GlassCallbackHandler;
import app.glass.GlassSdkPlugin;
import app.glass.sdk.EarbudsAudio;

import android.util.Log;

import com.jieli.jl_audio_decode.opus.OpusManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class CustomCmdParser {
    public static volatile CustomCmdParser instance;

    public ByteArrayOutputStream buffer;
    public int sequence;
    public final TwsSettingsCallback twsListener;
    public ExecutorService executor;
    public LinkedBlockingQueue leftQueue;
    public LinkedBlockingQueue rightQueue;
    public boolean running;
    public volatile GlassCallbackHandler listener;
    public OpusManager opusManager;
    public final MethodCallRouter commandCallback;

    public CustomCmdParser() {
        buffer = new ByteArrayOutputStream();
        sequence = 0x0;
        twsListener = new TwsSettingsCallback(this);
        commandCallback = new MethodCallRouter(27, this);
    }

    /**
     * Double-checked locking: the volatile instance lets the unlocked first check skip the lock
     * after construction, and the second check inside the lock keeps two racing threads from
     * building two objects.
     */
    public static CustomCmdParser getInstance() {
        if (instance == null) {
            synchronized (CustomCmdParser.class) {
                if (instance == null) {
                    instance = new CustomCmdParser();
                }
            }
        }
        return instance;
    }

    public final void handleScreenBatteryResponse(byte[] response) {
        boolean battery = true;
        if (response.length < 4) {
            Log.w("CustomCmdParsesHelper", "Invalid screen case battery support response");
            return;
        }
        // Only the value 1 at index 3 counts as supported; 0, 2 or any other value is treated as
        // unsupported.
        if (response[3] != 0x1) {
            battery = false;
        }
        EarbudsAudio audio = EarbudsAudio.getInstance();
        boolean pending;
        // Read and clear the flag atomically.
        synchronized (audio.monitor) {
            pending = audio.immersiveAudioEnabled;
            audio.immersiveAudioEnabled = false;
        }
        // The flag is cleared even when support is false, so the packet is sent at most once each
        // time the flag is set, and only if this reply reports support.
        if (battery && pending) {
            EarbudsAudio.sendCustomData(new byte[]{(byte) 0xaa, (byte) 0xf0, (byte) 0x90, 0x1, (byte) 0x91, (byte) 0x55}, null);
        }
    }

    public final void handleScreenHealthAncResponse(byte[] response, boolean resolvePending) {
        if (response.length < 4) {
            Log.w("CustomCmdParsesHelper", "Invalid screen health ANC response");
            return;
        }
        // Masking with 0xff reads the byte as unsigned, so 0xFF becomes 255 rather than -1 before
        // the validity check.
        int ancMode = response[3] & 0xff;
        if (!EarbudsAudio.isValidMode(ancMode)) {
            Log.w("CustomCmdParsesHelper", "Invalid screen health ANC mode: " + ancMode);
            return;
        }
        if (listener != null) {
            GlassCallbackHandler handler = listener;
            Log.d("GlassSdkPlugin", "onScreenHealthAncModeChanged: " + ancMode);
            GlassSdkPlugin plugin = handler.plugin;
            plugin.pendingInteger = ancMode;
            plugin.dispatchEvent(ancMode, "onScreenHealthAncModeChanged");
        }
        if (resolvePending) {
            EarbudsAudio audio = EarbudsAudio.getInstance();
            if (!EarbudsAudio.isValidMode(ancMode)) {
                return;
            }
            AncModeDebouncer event;
            // Take the pending callback, if any, and clear it.
            synchronized (audio.spatializer) {
                event = (AncModeDebouncer) audio.cache;
                audio.cache = null;
            }
            if (event != null) {
                event.applyAncMode(ancMode);
            }
        }
    }

    // Hands the heads of both queues to the worker thread; stops when either is empty.
    public final synchronized void processQueues() {
        running = true;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Heads are peeked, not removed, so both frames stay queued while DeviceFrameTask runs.
        // Both queues must be assigned before this call. For example, a left frame with an empty
        // right queue sets running back to false and submits nothing.
        byte[] left = (byte[]) leftQueue.peek();
        byte[] right = (byte[]) rightQueue.peek();
        if (left == null || left.length <= 0 || right == null || right.length <= 0) {
            running = false;
        } else {
            executor.execute(new DeviceFrameTask(this, left, right));
        }
    }
}
