/*
 * Adapts image-capture and device-recording callbacks from an ExternalAudioBridge, with kind
 * choosing the branch in invoke. Kind 0 takes image bytes and pairs them with the bridge's pending
 * visual question prompt. Kind 1 takes a Boolean that either starts an AI chat or clears the
 * recording flag. Any other kind unboxes an Integer and ignores it. Every branch returns Unit and
 * reads or changes state owned by the bridge.
 */
package prilaza.sdk.action;

import android.content.Context;
import android.util.Log;

import app.audio.external.ExternalAudioBridge;

import app.talretec.TalreTecSdk;
import app.talretec.ImagePrompt;

import java.io.File;
import java.io.FileOutputStream;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PluginActionHandler implements Function1 {
    /**
     * Branch selector for invoke: 0 is image bytes, 1 is record state, anything else falls to the
     * default branch.
     */
    public final int kind;
    public final ExternalAudioBridge plugin;

        public PluginActionHandler(ExternalAudioBridge plugin, int kind) {
            this.kind = kind;
            this.plugin = plugin;
        }

    @Override
    public final Object invoke(Object obj) {
        ExternalAudioBridge externalAudioBridge;
        int i = this.kind;
        ExternalAudioBridge externalAudioBridge2 = this.plugin;
        switch (i) {
            case 0:
                byte[] bArr = (byte[]) obj;
                Intrinsics.checkNotNullParameter(bArr, "bytes");
                String str = externalAudioBridge2.pendingVisualQaPrompt;
                if (str != null) {
                    // The prompt is cleared before any file work, so it is used once; if saving
                    // fails it is lost, and later images are ignored until a new prompt is set.
                    externalAudioBridge2.pendingVisualQaPrompt = null;
                    try {
                        long currentTimeMillis = System.currentTimeMillis();
                        // The same millisecond timestamp names the cache file and is passed to
                        // saveDisplayCopy, so both copies of one capture share it.
                        File file = new File(externalAudioBridge2.context.getCacheDir(), "visual_qa_" + currentTimeMillis + ".jpg");
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            fileOutputStream.write(bArr);
                        } catch (Throwable th) {
                            // Close the stream, keeping the write failure as the primary error
                            kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                            throw th;
                        }
                        // Reached only after a successful write; the catch above closes the stream
                        // on failure.
                        fileOutputStream.close();
                        String absolutePath = file.getAbsolutePath();
                        String strJ = externalAudioBridge2.saveDisplayCopy(currentTimeMillis, bArr);
                        // Without a display copy, the cache path serves as both the image path and
                        // the display path.
                        if (strJ == null) {
                            strJ = absolutePath;
                        }
                        Log.d("PrilaZaSdkPlugin", "Thumbnail saved to " + absolutePath + ", displayPath=" + strJ + ", bytes=" + bArr.length + ", fileSize=" + file.length());
                        externalAudioBridge2.finishCapture("thumbnail");
                        Context appContext = TalreTecSdk.appContext;
                        // The question is sent with the cache path, while the event below also
                        // carries the display path.
                        TalreTecSdk.sendVisualQuestion(new ImagePrompt(str, absolutePath));
                        externalAudioBridge2.emitEvent(MapsKt.mapOf(new Pair("imagePath", absolutePath), new Pair("displayImagePath", strJ), new Pair("prompt", str)), "onAiVisualQa");
                    } catch (Exception e) {
                        // Any failure here is logged and swallowed, so the callback still returns
                        // Unit.
                        Log.e("PrilaZaSdkPlugin", "Handle thumbnail for visual QA error", e);
                    }
                }
                return Unit.INSTANCE;
            case 1:
                // The cast and unboxing sit outside the try, so a null or non-Boolean argument
                // throws from invoke.
                boolean zBooleanValue = ((Boolean) obj).booleanValue();
                try {
                    if (zBooleanValue) {
                        externalAudioBridge = this.plugin;
                        // When chat is suppressed, the device recording is cancelled instead of
                        // starting a chat.
                        if (externalAudioBridge.aiChatSuppressed) {
                            Log.d("PrilaZaSdkPlugin", "handleDeviceRecordState skip: AI chat is suppressed");
                            externalAudioBridge.cancelDeviceRecord();
                        } else {
                            externalAudioBridge.startAiChat("zh-CN", "zh-CN-XiaoxiaoMultilingualNeural", false, "deviceRecordStart");
                        }
                    } else {
                        externalAudioBridge = this.plugin;
                        // Stopping only clears the flag; no chat teardown happens here.
                        externalAudioBridge.isRecording.set(false);
                    }
                } catch (Exception e2) {
                    // On any failure the recording flag is reset, whichever direction failed.
                    externalAudioBridge2.isRecording.set(false);
                    Log.e("PrilaZaSdkPlugin", "handleDeviceRecordState error: isStart=" + zBooleanValue, e2);
                }
                return Unit.INSTANCE;
            // The value is unboxed and discarded, so a null or non-Integer argument still throws.
            default:
                ((Integer) obj).intValue();
                return Unit.INSTANCE;
        }
    }
}
