package app.glass;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import com.jieli.jl_audio_decode.opus.OpusManager;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers startJieliRecording once the device has taken the SET_MODE command: it listens to the
 * device's record states, opens the Opus decode stream for the device audio (encode type 2) and
 * marks the plugin as recording. An error resets the recording state and answers false.
 */
public final class RecordModeCallback implements RcspCommandCallback {
    public final GlassSdkPlugin plugin;
    public final MethodChannel.Result result;

    public RecordModeCallback(GlassSdkPlugin plugin, MethodChannel.Result result) {
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public void onCommandResponse(BluetoothDevice device, CommandBase command) {
        try {
            if (plugin.opusManager == null) {
                plugin.opusManager = new OpusManager();
            }
            plugin.opusManager.startDecodeStream(plugin.sdkClickListener);
        } catch (OpusException e) {
            fail("Jieli OPUS decoder failed: " + e.getMessage());
            return;
        }
        if (plugin.recordOpImpl == null && plugin.rcspOp != null) {
            plugin.recordOpImpl = new RecordOpImpl(plugin.rcspOp);
            plugin.recordOpImpl.addOnRecordStateCallback(plugin.recordStateCallback);
        }
        plugin.frameCounter = 2;
        plugin.packetCount = 0;
        plugin.recording = true;
        Log.i("GlassSdkPlugin", "Jieli SET_MODE success");
        result.success(true);
    }

    @Override
    public void onErrCode(BluetoothDevice device, BaseError error) {
        fail("Jieli SET_MODE failed: " + error);
    }

    private void fail(String message) {
        Log.w("GlassSdkPlugin", message);
        plugin.stopOpusDecode();
        plugin.frameCounter = 0;
        plugin.streamPrimed = false;
        plugin.packetCount = 0;
        plugin.recording = false;
        result.success(false);
    }
}
