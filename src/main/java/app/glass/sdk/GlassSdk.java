/*
 * Sets up and tears down the glasses SDK. initialize configures the RCSP Bluetooth controller when
 * it is not yet set up and turns on logging in the vendor libraries; destroy detaches listeners
 * and releases the command parser's queues, decoder and executor. The class also serves as a small
 * flag holder chosen by kind: getInstance builds the shared kind 0 singleton, while kind 2 and
 * kind 3 instances only carry the initialized flag. markInitialized and reset change that flag
 * under the object's monitor, and markInitialized wakes threads waiting on that monitor.
 */
package app.glass.sdk;

import app.dispatch.CustomCmdParser;

import app.glass.GlassCallbackHandler;


import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.jl_audio_decode.opus.OpusManager;
import com.jieli.jl_rcsp.util.JL_Log;

import java.util.concurrent.ExecutorService;

public final class GlassSdk {
    public static volatile GlassSdk instance = null;
    private static final String tag = "GlassSDK";
    public final int kind;
    public boolean initialized;

    public GlassSdk(int i) {
        this.kind = i;
    }

    public GlassSdk() {
        this.kind = 2;
        SystemClock.elapsedRealtime();
    }

    public GlassSdk(boolean z) {
        this.kind = 3;
        this.initialized = z;
    }

    /**
     * The flag is set to false before the instance is published through the volatile field.
     */
    public static GlassSdk getInstance() {
        if (instance == null) {
            synchronized (GlassSdk.class) {
                if (instance == null) {
                    GlassSdk glassSdk = new GlassSdk(0);
                    glassSdk.initialized = false;
                    instance = glassSdk;
                }
            }
        }
        return instance;
    }

    public static void setListener(GlassCallbackHandler glassCallbackHandler) {
        CustomCmdParser.getInstance().listener = glassCallbackHandler;
        // The getInstance call makes sure the shared EarbudsAudio exists; getClass itself has no
        // effect.
        EarbudsAudio.getInstance().getClass();
    }

    public synchronized void reset() {
        this.initialized = false;
    }

    public void destroy() {
        // The listener is cleared first, so commands parsed after this point no longer reach the
        // callback handler.
        CustomCmdParser.getInstance().listener = null;
        EarbudsAudio.getInstance().getClass();
        GlassController.getInstance().unregisterCallbacks();
        CustomCmdParser customCmdParser = CustomCmdParser.getInstance();
        // Both queues must be non-null here, because clear is called on each before the field is
        // set to null.
        customCmdParser.leftQueue.clear();
        customCmdParser.leftQueue = null;
        customCmdParser.rightQueue.clear();
        customCmdParser.rightQueue = null;
        OpusManager opusManager = customCmdParser.opusManager;
        if (opusManager != null) {
            opusManager.release();
            customCmdParser.opusManager = null;
        }
        ExecutorService executorService = customCmdParser.executor;
        if (executorService != null) {
            executorService.shutdownNow();
            customCmdParser.executor = null;
        }
        // A frame task dropped by the shutdown never clears this, and parsing would not start again.
        customCmdParser.running = false;
        // The TWS listener is removed after the parser's resources are released, so RCSP stops
        // delivering TWS events to the parser.
        RCSPController.getInstance().removeOnTwsEventListener(customCmdParser.twsListener);
        this.initialized = false;
        Log.i(tag, "GlassSDK destroyed.");
    }

    public void initialize(Context context) {
        if (this.initialized) {
            Log.w(tag, "GlassSDK already initialized, skip.");
            return;
        }
        // Only the application context is passed on, so the long-lived controller does not hold a
        // shorter-lived context.
        Context applicationContext = context.getApplicationContext();
        // A controller already set up elsewhere keeps its own options. Otherwise it starts with
        // priority 0, BLE not required, device authentication on and multiple devices allowed.
        if (!RCSPController.isInit()) {
            BluetoothOption defaultOption = BluetoothOption.createDefaultOption().setPriority(0).setMandatoryUseBLE(false)
                    .setUseDeviceAuth(true).setUseMultiDevice(true);
            RCSPController.init(applicationContext, defaultOption);
        }
        JL_Log.configureLog(applicationContext, true, true);
        com.jieli.bluetooth.utils.JL_Log.configureLog(applicationContext, true, true);
        com.jieli.jl_bt_ota.util.JL_Log.setLog(true);
        com.jieli.bluetooth_connect.util.JL_Log.setLog(true);
        JL_Log.configureLog(applicationContext, true, true);
        com.jieli.bluetooth_connect.util.JL_Log.setLog(true);
        com.jieli.bluetooth_connect.util.JL_Log.setLogOutput(new VendorLogSink("JL_BluetoothConnect"));
        com.jieli.jl_bt_ota.util.JL_Log.setLog(true);
        com.jieli.jl_bt_ota.util.JL_Log.setLogOutput(new VendorLogSink("JL_BluetoothOTA"));
        JL_Log.setTagPrefix("");
        // The flag is set only after every step has finished, so an exception earlier leaves it
        // false and a later call tries again.
        this.initialized = true;
        Log.i(tag, "GlassSDK initialized successfully.");
    }

    /**
     * Only the first call after construction or reset returns true; for example, two calls in a
     * row return true and then false.
     */
    public synchronized boolean markInitialized() {
        if (this.initialized) {
            return false;
        }
        this.initialized = true;
        notifyAll();
        return true;
    }

    // Instances of kind 2 describe an upload progress state.
    @Override
    public String toString() {
        // Only the finish value varies; an instance whose flag is true prints
        // "Progress(currentByteCount=0, totalByteCount=0, finish=true)".
        switch (this.kind) {
            case 2:
                return new StringBuilder("Progress(currentByteCount=0, totalByteCount=0, finish=")
                        .append(this.initialized).append(')').toString();
            default:
                return super.toString();
        }
    }
}
