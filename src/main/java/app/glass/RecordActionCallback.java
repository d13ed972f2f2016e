/*
 * Completes the Flutter result for a record start request (kind 0) or, for any other kind, the
 * path handed to RecordStopTask. On start success it sets plugin.recording, emits record-state
 * true and answers true. Every failure clears decoding state and answers false rather than an
 * error.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;


import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;

public final class RecordActionCallback implements OnRcspActionCallback {
    public final int kind; // 0 = start record; other values take the default branch
    public final GlassSdkPlugin plugin;
    public final MethodChannel.Result callback;

    @Override
    public final void onError(BluetoothDevice device, BaseError error) {

        switch (kind) {
            case 0:
                // A start failure clears the decoder, frame counter, primed flag and recording
                // flag, so the next start begins from scratch. The call still completes normally,
                // with false.
                Log.w("GlassSdkPlugin", "Jieli START_RECORD failed: " + (error != null ? error.getMessage() : null));

                GlassSdkPlugin glassSdkPlugin = plugin;
                glassSdkPlugin.stopOpusDecode();
                glassSdkPlugin.frameCounter = 0;
                glassSdkPlugin.streamPrimed = false;
                glassSdkPlugin.recording = false;
                callback.success(Boolean.FALSE);
                break;
            default:
                GlassSdkPlugin glassSdkPlugin1 = plugin;
                // Other kinds delegate the cleanup to resetOpusSession instead of clearing fields
                // one by one.
                GlassSdkPlugin.resetOpusSession(glassSdkPlugin1);
                callback.success(Boolean.FALSE);
                break;
        }
    }

    @Override
    public final void onSuccess(BluetoothDevice device, Object arg) {
        GlassSdkPlugin glassSdkPlugin1;
        Boolean bln;

        switch (kind) {
            case 0:
                bln = (Boolean) arg;
                glassSdkPlugin1 = plugin;
                glassSdkPlugin1.recording = true;
                Log.i("GlassSdkPlugin", "Jieli START_RECORD success");
                glassSdkPlugin1.dispatchEvent(Boolean.TRUE, "onDeviceRecordState");
                callback.success(Boolean.TRUE);
                break;
            default:
                Boolean stopSuccess = (Boolean) arg;
                glassSdkPlugin1 = plugin;

                // Hands the result to RecordStopTask after 300 ms, so on this path the callback
                // never answers the result itself.
                glassSdkPlugin1.handler.postDelayed(new RecordStopTask(glassSdkPlugin1, callback), 300L);
                break;
        }
    }


    public RecordActionCallback(GlassSdkPlugin plugin, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.callback = callback;
    }
}
