/*
 * Sends custom data packets to the connected earbuds through the RCSP controller, and asks the
 * platform Spatializer whether a given audio format can be spatialized. getInstance lazily creates
 * one shared instance, while the Spatializer constructor builds instances that can run
 * canBeSpatialized. completeOnce settles a pending ANC mode request at most once: it cancels its
 * timeout task and posts an error to the plugin's handler. applyMode and resetMode both end in
 * sendCustomData, which reports a missing device through the callback or otherwise sends an RCSP
 * custom command with the callback wrapped in an adapter.
 */
package app.glass.sdk;

import app.glass.AncModeDebouncer;
import app.glass.GlassSdkPlugin;
import app.glass.TimeoutReporter;

import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import app.media.ProxyAdapter;

import app.glass.MainThreadError;


import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothDevice;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.os.Handler;
import android.util.Log;

import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.utils.CommandBuilder;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EarbudsAudio {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile EarbudsAudio instance = null;
    public Object cache;
    /**
     * Holds a plain Object when built by the no-argument constructor and a Spatializer otherwise;
     * canBeSpatialized casts it, so only instances built with a Spatializer can call it.
     */
    public final Object spatializer;
    public Object monitor;
    public boolean immersiveAudioEnabled;

    public EarbudsAudio() {
        this.spatializer = new Object();
        this.monitor = new Object();
    }

    public EarbudsAudio(Spatializer spatializer) {
        this.spatializer = spatializer;
        // Level 0 is the platform's "none" immersive level, so any other level marks immersive
        // audio as enabled.
        this.immersiveAudioEnabled = spatializer.getImmersiveAudioLevel() != 0;
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static EarbudsAudio getInstance() {
        if (instance == null) {
            synchronized (EarbudsAudio.class) {
                if (instance == null) {
                    instance = new EarbudsAudio();
                }
            }
        }
        return instance;
    }

    /**
     * Accepts exactly 0, 1 and 2; any other value, negatives included, gives false.
     */
    public static boolean isValidMode(int i) {
        return i == 1 || i == 2 || i == 0;
    }

    /**
     * A null debouncer is ignored. compareAndSet lets only the first caller that finds the
     * cancelled flag false go on, so a repeat call, or any other path that sets the same flag
     * first, posts nothing and leaves the result alone.
     */
    public static void completeOnce(AncModeDebouncer ancModeDebouncer, String str) {
        if (ancModeDebouncer != null) {
            AtomicBoolean atomicBoolean = ancModeDebouncer.cancelled;
            GlassSdkPlugin glassSdkPlugin = ancModeDebouncer.plugin;
            TimeoutReporter timeoutReporter = ancModeDebouncer.timeoutTask;
            MethodChannel.Result methodResult = ancModeDebouncer.sink;
            Handler handler = glassSdkPlugin.handler;
            if (atomicBoolean.compareAndSet(false, true)) {
                // The queued timeout task is removed from the same handler before the error is
                // posted.
                handler.removeCallbacks(timeoutReporter);
                // The error reaches the method result through the plugin handler, so it is
                // answered on that handler's thread rather than the caller's.
                handler.post(new MainThreadError(1, str, methodResult));
            }
        }
    }

    public static void sendCustomData(byte[] bArr, CommandCallback2 commandCallback2) {
        BluetoothDevice usingDevice = RCSPController.getInstance().getUsingDevice();
        // With no device in use, a non-null callback gets onError and a null callback means the
        // call does nothing.
        if (usingDevice == null) {
            if (commandCallback2 != null) {
                commandCallback2.onError("Device is null");
                return;
            }
            return;
        }
        CustomCmd buildCustomCmd = CommandBuilder.buildCustomCmd(bArr);
        Log.d("sendDataToCommonEarbuds", "" + buildCustomCmd.getParam() + "]");
        // The device is read from the controller again here rather than reusing usingDevice, and
        // the result is delivered to the callback through ProxyAdapter.
        RCSPController.getInstance().sendRcspCommand(RCSPController.getInstance().getUsingDevice(), buildCustomCmd, new ProxyAdapter(14, commandCallback2));
        // Read once more only for the log line, which prints "null" if no device is in use by now.
        BluetoothDevice usingDevice2 = RCSPController.getInstance().getUsingDevice();
        StringBuilder append = new StringBuilder("").append(usingDevice2 == null ? "null" : usingDevice2.getAddress());
        CustomParam customParam = (CustomParam) buildCustomCmd.getParam();
        append.append("], \n- send data to earbuds : ").append(customParam.toString());
        Log.d("", append.toString());
    }

    /**
     * Values 1 to 7 keep their value and 8 becomes 0; for example applyMode(8) gives mode 0, while
     * applyMode(0) or applyMode(9) reaches throw null, which throws a NullPointerException.
     */
    public static void applyMode(int i) {
        int mode;
        switch (i) {
            case 1:
                mode = 1;
                break;
            case 2:
                mode = 2;
                break;
            case 3:
                mode = 3;
                break;
            case 4:
                mode = 4;
                break;
            case 5:
                mode = 5;
                break;
            case 6:
                mode = 6;
                break;
            case 7:
                mode = 7;
                break;
            case 8:
                mode = 0;
                break;
            default:
                throw null;
        }
        byte modeByte = (byte) mode;
        sendCustomData(new byte[] {}, null);
    }

    public static void resetMode(int i) {
        sendCustomData(new byte[] {}, null);
    }

    /**
     * The channel mask is derived from the channel count, with 12 used in place of 16 when the
     * MIME type is the empty string. A mask of 0 means the count has no AudioTrack configuration,
     * so the answer is false. For 2 channels at 48000 Hz, the query uses a 16-bit PCM stereo
     * format at 48000 Hz.
     */
    public boolean canBeSpatialized(androidx.media3.common.AudioAttributes playbackAttributes, Format audioParams) {
        String mimeType = audioParams.sampleMimeType;
        int channelCount = audioParams.channelCount;
        int channelMask = Util.getAudioTrackChannelConfig("".equals(mimeType) && channelCount == 16 ? 12 : channelCount);
        if (channelMask == 0) {
            return false;
        }
        // Encoding 2 is AudioFormat.ENCODING_PCM_16BIT.
        AudioFormat.Builder builder = new AudioFormat.Builder().setEncoding(2).setChannelMask(channelMask);
        int sampleRate = audioParams.sampleRate;
        // -1 is media3's "no value", so an unknown sample rate leaves the rate unset in the query.
        if (sampleRate != -1) {
            builder.setSampleRate(sampleRate);
        }
        return ((Spatializer) this.spatializer).canBeSpatialized(playbackAttributes.getAudioAttributesV21().audioAttributes, builder.build());
    }
}
