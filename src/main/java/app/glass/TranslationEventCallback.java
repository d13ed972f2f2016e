/*
 * Maps translation-mode callbacks onto the record-state event and, in some modes, feeds received
 * audio into the same path as recorded audio. Modes 1 and 2 report true, while mode 0 and errors
 * report false, and any other mode is ignored. Audio from source 1 is envelope-stripped. When
 * frameCounter is 2 it is sent raw and queued; otherwise it is sent as onRecordData.
 */
package app.glass;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.bean.translation.TranslationMode;
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl;
import com.jieli.bluetooth.interfaces.rcsp.translation.TranslationCallback;

import java.util.Arrays;

public final class TranslationEventCallback implements TranslationCallback {
    public final GlassSdkPlugin plugin;

    @Override
    public final void onModeChange(BluetoothDevice bluetoothDevice, TranslationMode mode) {
        Intrinsics.checkNotNullParameter(bluetoothDevice, "device");
        Intrinsics.checkNotNullParameter(mode, "mode");
        int value = mode.getMode();

        if (value != 0) {
            if (value != 1) {
                if (value != 2) {
                    return;
                }
                plugin.dispatchEvent(Boolean.TRUE, "onDeviceRecordState");
                return;
            }
            plugin.dispatchEvent(Boolean.TRUE, "onDeviceRecordState");
            return;
        }
        plugin.dispatchEvent(Boolean.FALSE, "onDeviceRecordState");
    }

    @Override
    public final void onReceiveAudioData(BluetoothDevice bluetoothDevice, AudioData audioData) {
        Intrinsics.checkNotNullParameter(bluetoothDevice, "device");
        Intrinsics.checkNotNullParameter(audioData, "audioData");
        // The current mode is read from translationImpl when it is set. A missing impl or mode
        // leaves mode null, which fails both mode comparisons below.
        TranslationImpl translationImpl = plugin.translationImpl;

        Integer mode = null;
        if (translationImpl != null) {
            TranslationMode translationMode = translationImpl.getTranslationMode();
            if (translationMode != null) {
                mode = translationMode.getMode();
            }
        }

        // With streamPrimed false, audio passes only if the mode is not 1 and either recording is
        // set or the mode is 2. For example, recording false with mode 2 passes, but recording
        // true with mode 1 returns.
        if (plugin.streamPrimed || (mode != null && mode.intValue() == 1) || !(plugin.recording || (mode != null && mode.intValue() == 2))) {
            return;
        }

        // Only source 1 is handled, and other sources are ignored.
        if (audioData.getSource() == 1) {
            byte[] rawAudio = audioData.getAudioData();
            // Throws if a source-1 frame carries null audio, so such frames must hold a byte
            // array.
            Intrinsics.checkNotNull(rawAudio);

            byte[] payload;
            payload = rawAudio.length == 0 ? null : rawAudio;

            if (payload != null) {
                if (plugin.frameCounter == 2) {
                    // Stripped once, so the raw event and the queued payload hold the same bytes,
                    // with the event getting its own copy.
                    byte[] stripped = GlassSdkPlugin.stripOpusEnvelope(plugin, payload);
                    byte[] copy = Arrays.copyOf(stripped, stripped.length);
                    Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                    plugin.dispatchEvent(copy, "onRecordRawData");
                    GlassSdkPlugin.queueOpusPayload(plugin, stripped);
                } else {
                    plugin.dispatchEvent(GlassSdkPlugin.stripOpusEnvelope(plugin, payload), "onRecordData");
                }
            }
        }
    }

    @Override
    public final void onError(BluetoothDevice bluetoothDevice, int errorCode, String errorMessage) {
        Log.w("GlassSdkPlugin", "Jieli translation error: code=" + errorCode + ", message=" + errorMessage);
        // Errors report record state false without changing plugin.recording.
        plugin.dispatchEvent(Boolean.FALSE, "onDeviceRecordState");
    }

    public TranslationEventCallback(GlassSdkPlugin glassSdkPlugin) {
        this.plugin = glassSdkPlugin;
    }
}
