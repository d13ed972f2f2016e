/*
 * Packs a call and its three arguments into one Runnable, so the call can be posted and made
 * later. kind picks the target: case 7 ends a device recording and answers the Flutter call, and
 * kinds 10 and 16 to 21 hand their slots to the transcription, image, TTS, translation and
 * voice-clone providers. Every other kind delivers a device command response. The slots are plain
 * Objects that are cast only in run, so a wrong type surfaces there as a ClassCastException, not
 * at construction.
 */
package app.network;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import ai.obdanix.live.FileUploadRequest;
import ai.obdanix.live.ResponseCallback;
import ai.obdanix.live.SessionRequest;
import ai.obdanix.live.TaskQuery;
import ai.obdanix.protocol.ImageGeneration;
import ai.obdanix.protocol.TranscriptionRequest;
import ai.obdanix.protocol.Translation;
import ai.obdanix.protocol.VoiceConfig;
import app.glass.GlassSdkPlugin;
import com.jieli.bluetooth.bean.data.SendDataInfo;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.tool.handler.RcspDataHandler;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.AudioTranscribeProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.ImageGenerator;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TranslateClient;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TtsService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceCloneClient;
import io.flutter.plugin.common.MethodChannel;
import sdk.api.EventObserver;
import sdk.api.ResponseObserver;
import sdk.api.StateObserver;
import sdk.api.VoiceListener;

/**
 * Deferred call with three slots; kind selects the call it makes when run. The slots are cast to
 * the kind's types only when it runs.
 */
public final class CallbackRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    /**
     * Slot order follows the target's parameters rather than fixed roles. Kind 19 takes the
     * callback second and the upload third, while kinds 20 and 21 take the query second and the
     * callback third.
     */
    public CallbackRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7: {
                // The device's stop-record answer, handed on after a delay: the recording is over
                // once the device has had time to flush its last audio. resetOpusSession clears
                // the recording flag and sends onDeviceRecordState false itself.
                GlassSdkPlugin plugin = (GlassSdkPlugin) this.first;
                BluetoothDevice device = (BluetoothDevice) this.second;
                MethodChannel.Result callback = (MethodChannel.Result) this.third;
                Log.i("GlassSdkPlugin", "Jieli STOP_RECORD success: " + device);
                // Reset before answering, so by the time Flutter receives TRUE the recording state
                // has already been cleared.
                GlassSdkPlugin.resetOpusSession(plugin);
                callback.success(Boolean.TRUE);
                break;
            }
            case 10:
                // Kinds 10, 16, 17 and 18 share one layout: provider first, request second,
                // listener or observer third.
                AudioTranscribeProvider.runTranscribe((AudioTranscribeProvider) this.first,
                        (TranscriptionRequest) this.second, (ResponseObserver) this.third);
                break;
            case 16:
                ImageGenerator.runGeneration((ImageGenerator) this.first, (ImageGeneration) this.second,
                        (EventObserver) this.third);
                break;
            case 17:
                TtsService.fetchVoicesFor((TtsService) this.first, (VoiceConfig) this.second, (StateObserver) this.third);
                break;
            case 18:
                TranslateClient.runTranslate((TranslateClient) this.first, (Translation) this.second,
                        (VoiceListener) this.third);
                break;
            case 19:
                VoiceCloneClient.runCreate((VoiceCloneClient) this.first, (ResponseCallback) this.second,
                        (FileUploadRequest) this.third);
                break;
            case 20:
                VoiceCloneClient.runUpdate((VoiceCloneClient) this.first, (TaskQuery) this.second,
                        (ResponseCallback) this.third);
                break;
            case 21:
                VoiceCloneClient.runList((VoiceCloneClient) this.first, (SessionRequest) this.second,
                        (ResponseCallback) this.third);
                break;
            // Kind 26 and any other value hand a device command's answer to its callbacks.
            default:
                // A kind with no case of its own lands here. Its slots must hold a command
                // callback, send info and RCSP callback, in that order, or the casts throw.
                RcspDataHandler.notifyCommandResponse((CommandCallback) this.first, (SendDataInfo) this.second,
                        (RcspCommandCallback) this.third);
                break;
        }
    }
}
