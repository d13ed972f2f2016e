/*
 * Packs a target, a payload and an opcode into one Runnable, so that many deferred actions share a
 * single class. When run, it casts target and payload to the types that its opcode expects and
 * performs that one action. The opcodes cover relaying WebView JavaScript messages to Dart,
 * decoding Opus packets to PCM, answering Flutter method calls, pushing events into EventChannel
 * sinks, the EisProcessor video pass, speech session callbacks, and Bluetooth data and file
 * handling. Any opcode above 28 falls to the default branch. An opcode paired with the wrong
 * payload fails with ClassCastException when the task runs.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.audio.external.ExternalAudioBridge;
import app.callbacks.Callback;
import app.eis.EisProcessor;
import app.glass.GlassSdkPlugin;
import ai.obdanix.live.BotMessageEvent;
import ai.obdanix.live.FunctionCallEvent;
import ai.obdanix.live.RecognitionIntent;
import ai.obdanix.live.ToolOutputEvent;
import ai.obdanix.live.TranscriptEvent;
import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.TranscriptAlternative;
import ai.obdanix.protocol.TranslationResult;
import app.speech.InputState;
import app.speech.NativeHostAudio;
import app.state.Wrapper;
import app.voice.AudioPacket;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.AsrStreamSession;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.FlagSetTask;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.IntentCallbackBridge;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.IntentRecognizer;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.PendingRequest;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.InterpretationSession;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateSession;

import com.jieli.bluetooth.bean.data.ReceivedDataInfo;
import com.jieli.bluetooth.bean.data.SendDataInfo;
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice;
import com.jieli.bluetooth.tool.DeviceReConnectManager;
import com.jieli.bluetooth.tool.handler.RcspDataHandler;
import com.jieli.bluetooth_connect.impl.BluetoothBle;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_fatfs.FatFileSystem;
import com.jieli.jl_fatfs.interfaces.OnFatFsOpResultListener;
import com.jieli.jl_fatfs.tool.ReadFileThread;
import com.softwinner.aweisdemo.AwEisImgJni;

import gallery.saver.PigeonApi;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import androidx.activity.OnBackPressedDispatcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NativeTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int opcode;

    public NativeTask(Object obj, Object obj2, int i) {
        this.opcode = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            // The channel must still be registered in the instance manager. If it is not, a
            // failure result is built and the message is not sent.
            case 0:
                JsMessageChannel jsMessageChannel = (JsMessageChannel) this.target;
                String str = (String) this.payload;
                WebViewBridge webViewBridge = jsMessageChannel.host;
                ProbeFunction probeFunction = new ProbeFunction(0);
                PigeonApi pigeonApi = webViewBridge.pigeonRegistrar;
                if (!((InstanceManager) pigeonApi.instanceManager).containsInstance(jsMessageChannel)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", ""));
                    return;
                }
                // The message goes out as the list [channel, text] in that order, encoded with the
                // registrar's codec. The reply goes to a ProbeFunction of kind 0, which returns
                // null and so ignores it.
                new BasicMessageChannel((BinaryMessenger) pigeonApi.messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", pigeonApi.getCodec()).send(Arrays.asList(jsMessageChannel, str), new VoidApiHandler(5, probeFunction));
                return;
            case 1:
                NativeHostAudio nativeHostAudio = (NativeHostAudio) this.target;
                AudioPacket audioPacket = (AudioPacket) this.payload;
                Object obj;
                // Only the read of input is guarded; the state is then used outside the lock.
                synchronized (nativeHostAudio.lock) {
                    obj = nativeHostAudio.input;
                }
                InputState inputState = (InputState) obj;
                // A packet is dropped when no input is set, or when its stream id differs from the
                // current input's, so packets for an older stream never reach the decoder.
                if (inputState == null || !Intrinsics.areEqual(inputState.config().streamId, audioPacket.streamId)) {
                    return;
                }
                byte[] data = audioPacket.data;
                if (data.length == 0) {
                    return;
                }
                try {
                    // The buffer has room for 120 ms of audio per channel. At 48,000 Hz that is
                    // 48000 * 120 / 1000 = 5,760 frames, and for two channels a buffer of 11,520
                    // shorts.
                    int i = (inputState.config().sampleRate * 120) / 1000;
                    short[] samples = new short[inputState.config().channelCount * i];
                    int decodedFrames = inputState.decoder().decode(data, 0, data.length, samples, 0, i, false);
                    // PCM reaches the input's consumer only when at least one frame was decoded; a
                    // count of zero or below sends nothing.
                    if (decodedFrames > 0) {
                        // Each interleaved sample takes two little-endian bytes. For example, 960
                        // stereo frames give 960 * 2 * 2 = 3,840 bytes, and only the decoded
                        // frames are copied out of the larger sample array.
                        ByteBuffer buffer = ByteBuffer.allocate(inputState.config().channelCount * decodedFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
                        int i2 = decodedFrames * inputState.config().channelCount;
                        for (int i3 = 0; i3 < i2; i3++) {
                            buffer.putShort(samples[i3]);
                        }
                        Function1 sink = inputState.consumePcm();
                        byte[] pcm = buffer.array();
                        sink.invoke(pcm);
                        return;
                    }
                    return;
                } catch (Throwable th) {
                    Log.e("NativeHostAudio", "host Opus decode failed stream=" + audioPacket.streamId + " seq=" + audioPacket.sequence, th);
                    return;
                }
            // Answers the Flutter call with a map that holds every alternative's text under
            // "alternatives". Under "text" it holds the first alternative's text, or null when
            // there are none.
            case 2:
                MethodChannel.Result methodResult = (MethodChannel.Result) this.target;
                Iterable<TranscriptAlternative> alternatives = ((TranslationResult) this.payload).getAlternatives();
                // The list starts with a capacity equal to the number of alternatives when that
                // size is known, and 10 otherwise.
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(alternatives, 10));
                Iterator<TranscriptAlternative> it = alternatives.iterator();
                while (it.hasNext()) {
                    String text = it.next().getText();
                    arrayList.add(MapsKt.mapOf(new Pair("text", text)));
                }
                Map map = (Map) CollectionsKt.firstOrNull(arrayList);
                methodResult.success(MapsKt.mapOf(new Pair("text", map != null ? (String) map.get("text") : null), new Pair("alternatives", arrayList)));
                return;
            case 3:
                FatFileSystem.a((OnFatFsOpResultListener) this.target, (ArrayList) this.payload);
                return;
            case 4:
                ((ReadFileThread) this.target).a((byte[]) this.payload);
                return;
            case 5:
                ((MethodChannel.Result) this.target).success(CollectionsKt.toList((ArrayList) this.payload));
                return;
            // The event is dropped when the plugin has no sink attached.
            case 6:
                GlassSdkPlugin glassSdkPlugin = (GlassSdkPlugin) this.target;
                Object obj2 = this.payload;
                EventChannel.EventSink eventSink = glassSdkPlugin.eventSink;
                if (eventSink != null) {
                    eventSink.success(obj2);
                    return;
                }
                return;
            // The wrapper's value is read when the task runs, not when the task is created, so the
            // callback sees whatever value is current at that moment.
            case 7:
                Wrapper wrapper = (Wrapper) this.target;
                ((Callback) this.payload).onResult(wrapper.getValue());
                return;
            // As with opcode 6, the event is dropped while no sink is attached.
            case 8:
                ExternalAudioBridge externalAudioBridge = (ExternalAudioBridge) this.target;
                Object obj3 = this.payload;
                EventChannel.EventSink eventSink2 = externalAudioBridge.eventSink;
                if (eventSink2 != null) {
                    eventSink2.success(obj3);
                    return;
                }
                return;
            case 9:
                FragmentActivity fragmentActivity = (FragmentActivity) this.target;
                OnBackPressedDispatcher callbackHolder = (OnBackPressedDispatcher) this.payload;
                fragmentActivity.getLifecycle().addObserver(new BackInvokerObserver(callbackHolder, fragmentActivity));
                return;
            case 10:
                EisProcessor eisProcessor = (EisProcessor) this.target;
                String str2 = (String) this.payload;
                try {
                    eisProcessor.prepare(str2);
                    // A zero nativeContext after prepare means nothing is processed. The log line
                    // records the elapsed milliseconds.
                    if (eisProcessor.nativeContext != 0) {
                        long startTime = System.currentTimeMillis();
                        eisProcessor.processVideo();
                        // The elapsed time covers only processVideo; the time spent in prepare is
                        // not counted.
                        Log.i("AwEisUtils", "防抖处理耗时：" + (System.currentTimeMillis() - startTime) + " ms");
                    }
                    return;
                } catch (Exception e) {
                    Log.e("AwEisUtils", "处理视频失败", e);
                    eisProcessor.deleteTempFile();
                    return;
                } finally {
                    // After processing, or after a failed prepare, the native handle is released
                    // once and zeroed so it cannot be released again.
                    long j = eisProcessor.nativeContext;
                    if (j != 0) {
                        AwEisImgJni.nativeRelease(j);
                        eisProcessor.nativeContext = 0L;
                    }
                }
            // Opcodes 11 to 18 each forward one event type to the bridge's delegate. Opcode 17
            // first converts the function-call event with IntentRecognizer.parseIntent.
            case 11:
                ((IntentCallbackBridge) this.target).delegate.onSegment((AudioSequence) this.payload);
                return;
            case 12:
                ((IntentCallbackBridge) this.target).delegate.onFinalResult((TranscriptEvent) this.payload);
                return;
            case 13:
                ((IntentCallbackBridge) this.target).delegate.onText((String) this.payload);
                return;
            case 14:
                ((IntentCallbackBridge) this.target).delegate.onAudioBuffer((AudioChunk2) this.payload);
                return;
            case 15:
                ((IntentCallbackBridge) this.target).delegate.onIntent((RecognitionIntent) this.payload);
                return;
            case 16:
                ((IntentCallbackBridge) this.target).delegate.onScore((BotMessageEvent) this.payload);
                return;
            case 17:
                ((IntentCallbackBridge) this.target).delegate.onComplete(IntentRecognizer.parseIntent((FunctionCallEvent) this.payload));
                return;
            case 18:
                ((IntentCallbackBridge) this.target).delegate.onRawEvent((ToolOutputEvent) this.payload);
                return;
            case 19:
                ((InterpretationSession) this.target).encodeAndSend((byte[]) this.payload);
                return;
            case 20:
                ((AsrStreamSession) this.target).encodeAndSend((byte[]) this.payload);
                return;
            case 21:
                VoiceTranslateSession voiceTranslateSession = (VoiceTranslateSession) this.target;
                byte[] frame = (byte[]) this.payload;
                // The frame is encoded and sent only while the session is not closed and its
                // stopInFlight flag is set; otherwise it is dropped.
                if (voiceTranslateSession.closed.get() || !voiceTranslateSession.stopInFlight.get()) {
                    return;
                }
                voiceTranslateSession.encodeAndSend(frame);
                return;
            case 22:
                // The two actions run in a fixed order on the same thread: first the Runnable,
                // then the FlagSetTask.
                Runnable first = (Runnable) this.target;
                FlagSetTask flagSetTask = (FlagSetTask) this.payload;
                first.run();
                flagSetTask.run();
                return;
            case 23:
                VoiceTranslateSession voiceTranslateSession2 = (VoiceTranslateSession) this.target;
                PendingRequest pendingRequest = (PendingRequest) this.payload;
                Runnable runnable = null;
                try {
                    // The frame is queued only if the session is still open. The finally block
                    // below runs in every case, even when enqueueFrame throws.
                    if (!voiceTranslateSession2.closed.get()) {
                        voiceTranslateSession2.enqueueFrame(pendingRequest);
                    }
                    return;
                } finally {
                    // Once no scheduled frames remain, the deferred start action runs.
                    synchronized (voiceTranslateSession2.scheduleLock) {
                        // The count is clamped at zero, so an extra completion cannot make it
                        // negative. From 1 it drops to 0 and the start action is taken; from 0 it
                        // stays 0.
                        int remaining = Math.max(0, voiceTranslateSession2.scheduledFrames - 1);
                        voiceTranslateSession2.scheduledFrames = remaining;
                        if (remaining == 0) {
                            // The action is taken and cleared under the lock, so only one task can
                            // get it. It then runs after the lock is released.
                            runnable = voiceTranslateSession2.pendingStartAction;
                            voiceTranslateSession2.pendingStartAction = null;
                        }
                    }
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            case 24:
                ((DeviceReConnectManager) this.target).b((HistoryBluetoothDevice) this.payload);
                return;
            case 25:
                ((RcspDataHandler) this.target).handleReceivedData((ReceivedDataInfo) this.payload);
                return;
            case 26:
                ((RcspDataHandler) this.target).sendData((SendDataInfo) this.payload);
                return;
            case 27:
                BluetoothBle.a((BluetoothBle) this.target, (BluetoothDevice) this.payload);
                return;
            case 28:
                com.jieli.jl_bt_ota.thread.ReadFileThread.a((com.jieli.jl_bt_ota.thread.ReadFileThread) this.target, (BaseError) this.payload);
                return;
            // Every opcode from 29 up lands here, and the payload must be a byte array.
            default:
                com.jieli.jl_bt_ota.thread.ReadFileThread.b((com.jieli.jl_bt_ota.thread.ReadFileThread) this.target, (byte[]) this.payload);
                return;
        }
    }
}
