package app.bridge;

import android.app.Activity;
import android.content.res.Resources;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.data.SendDataInfo;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.tool.handler.RcspDataHandler;
import com.jieli.jl_audio_decode.callback.OnStateCallback;
import com.jieli.jl_audio_decode.opus.OpusManager;
import com.jieli.jl_audio_decode.opus.model.OggConfigure;
import androidx.media3.common.util.ConditionVariable;
import com.yalantis.ucrop.UCropActivity;

import androidx.activity.SystemBarStyle;
import gallery.saver.PigeonApi;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import androidx.media3.exoplayer.audio.AudioSink;
import java.util.concurrent.ExecutorService;
import app.media.ProxyAdapter;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

/** Deferred call; {@code kind} selects which of the bundled operations runs. */
public final class TaskRunnable implements Runnable {
    /**
     * The slots are public, final and untyped. Which slot holds which argument depends on kind and
     * on which constructor filled it.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final int kind;
    /**
     * The name of the class whose private static fields the default case reads and writes through
     * LibraryAccess. The lookups depend on those field names existing in that class.
     */
    private static final String AUDIO_SINK = "androidx.media3.exoplayer.audio.DefaultAudioSink";

    /**
     * Fixes kind 1. The handler goes in the fifth slot and the host and realm in the third and
     * fourth, which is where case 1 reads them.
     */
    public TaskRunnable(WebViewClientArgs client, WebView webView, HttpAuthHandler handler, String host, String realm) {
        this.kind = 1;
        this.first = client;
        this.second = webView;
        this.fifth = handler;
        this.third = host;
        this.fourth = realm;
    }

    /**
     * Fixes kind 2. The config goes in the second slot and the path, file name and callback in the
     * third, fourth and fifth. Case 2 puts them back into the order path, name, config, callback
     * for the call.
     */
    public TaskRunnable(OpusManager manager, String $path, String $fileName, OggConfigure $oggConfigure, OnStateCallback $stateCallback) {
        this.kind = 2;
        this.first = manager;
        this.third = $path;
        this.fourth = $fileName;
        this.second = $oggConfigure;
        this.fifth = $stateCallback;
    }

    /**
     * The general form stores the slots in parameter order with no checks, so the caller must use
     * the layout that the chosen case reads.
     */
    public TaskRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WebViewClientArgs client = (WebViewClientArgs) this.first;
                WebView view = (WebView) this.second;
                Intrinsics.checkNotNullParameter(view, "viewArg");
                String realm = (String) this.third;
                Intrinsics.checkNotNullParameter(realm, "realmArg");
                // The account is the one argument not null-checked, so it may be null and is sent
                // to Dart unchanged.
                String account = (String) this.fourth;
                String args = (String) this.fifth;
                Intrinsics.checkNotNullParameter(args, "argsArg");
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest";
                ProbeFunction callback = new ProbeFunction(2);
                WebViewBridge bridge = client.bridge;
                PigeonApi registrar = bridge.pigeonRegistrar;
                // As in the other bridge cases, a client that is not registered yields a
                // missing-instance-error failure and no message.
                if (!((InstanceManager) registrar.instanceManager).containsInstance(client)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    new BasicMessageChannel(messenger, channelName, codec).send(Arrays.asList(client, view, realm, account, args), new VoidApiHandler(24, callback));
                }
                break;
            }
            case 1: {
                WebViewClientArgs client = (WebViewClientArgs) this.first;
                WebView webView = (WebView) this.second;
                Intrinsics.checkNotNullParameter(webView, "webViewArg");
                HttpAuthHandler handler = (HttpAuthHandler) this.fifth;
                Intrinsics.checkNotNullParameter(handler, "handlerArg");
                String host = (String) this.third;
                Intrinsics.checkNotNullParameter(host, "hostArg");
                String realm = (String) this.fourth;
                Intrinsics.checkNotNullParameter(realm, "realmArg");
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest";
                ProbeFunction callback = new ProbeFunction(2);
                WebViewBridge bridge = client.bridge;
                PigeonApi registrar = bridge.pigeonRegistrar;
                if (!((InstanceManager) registrar.instanceManager).containsInstance(client)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    // The message order is client, view, handler, host, realm. This differs from
                    // the slot order, where the handler sits in the last slot.
                    new BasicMessageChannel(messenger, channelName, codec).send(Arrays.asList(client, webView, handler, host, realm), new ApiHandler(1, callback));
                }
                break;
            }
            case 2: {
                OpusManager.c((OpusManager) this.first, (String) this.third, (String) this.fourth, (OggConfigure) this.second, (OnStateCallback) this.fifth);
                break;
            }
            case 3: {
                // The first slot holds androidx.activity's edge-to-edge implementation, a type that
                // library keeps to itself.
                Object styler = this.first;
                SystemBarStyle $lightColors = (SystemBarStyle) this.second;
                SystemBarStyle $darkColors = (SystemBarStyle) this.third;
                Activity $activity = (UCropActivity) this.fourth;
                View $view = (View) this.fifth;
                // The window comes from the activity but the resources come from the passed view.
                // Both lookups are checked non-null before use.
                Window window = $activity.getWindow();
                Intrinsics.checkNotNullExpressionValue(window, "getWindow(...)");
                Function1 provider = $lightColors.getDetectDarkMode$activity_release();
                Resources resources = $view.getResources();
                Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
                // Each style's provider gets the view's resources and returns a boxed Boolean.
                // Unboxing a null result here would throw NullPointerException.
                boolean lightFlag = (Boolean) provider.invoke(resources);
                provider = $darkColors.getDetectDarkMode$activity_release();
                resources = $view.getResources();
                Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
                // Both flags are computed before setUp is called: the first comes from the light
                // colors' provider and the second from the dark colors' provider.
                LibraryAccess.libraryCall(styler, "setUp", $lightColors, $darkColors, window, $view, lightFlag, (Boolean) provider.invoke(resources));
                break;
            }
            case 4: {
                ((RcspDataHandler) this.first).notifyErrorCallbacks((RcspCommandCallback) this.second, (SendDataInfo) this.third, (BaseError) this.fourth, (CommandCallback) this.fifth);
                break;
            }
            default: {
                // The default slot layout is the track, an optional listener, the handler to
                // notify on, the config reported back, and a condition variable opened once the
                // release is done.
                AudioTrack track = (AudioTrack) this.first;
                AudioSink.Listener $selectedDevice = (AudioSink.Listener) this.second;
                Handler $handler = (Handler) this.third;
                AudioSink.AudioTrackConfig $onReleaseCallback = (AudioSink.AudioTrackConfig) this.fourth;
                ConditionVariable sdk = (ConditionVariable) this.fifth;

                // Release the track, then notify and shut the shared executor down once no releases remain.
                try {
                    // flush runs before release. If either throws, the finally block still runs,
                    // so a failed release also wakes waiters and lowers the pending count.
                    track.flush();
                    track.release();
                } finally {
                    // The listener is optional, and the post is skipped when the handler's looper
                    // thread is no longer alive, since a message to that thread could not be
                    // delivered.
                    if ($selectedDevice != null && $handler.getLooper().getThread().isAlive()) {
                        $handler.post(() -> $selectedDevice.onAudioTrackReleased($onReleaseCallback));
                    }

                    // The variable is opened before the counter update, so a thread blocked on it
                    // can resume without waiting for the executor lock.
                    sdk.open();
                    // The decrement and the zero check happen under one lock, so only the release
                    // that brings the count to zero shuts the executor down.
                    // The lock, count and executor are media3 DefaultAudioSink's private statics.
                    synchronized(LibraryAccess.libraryStatic(AUDIO_SINK, "releaseExecutorLock")) {
                        // For example, with two releases pending, the first to finish writes 2 − 1
                        // = 1 and leaves the executor running. The second writes 1 − 1 = 0, so it
                        // shuts the executor down and clears the field.
                        int count = (Integer) LibraryAccess.libraryStatic(AUDIO_SINK, "pendingReleaseCount");
                        LibraryAccess.libraryStaticSet(AUDIO_SINK, "pendingReleaseCount", count - 1);
                        if (count - 1 == 0) {
                            ((ExecutorService) LibraryAccess.libraryStatic(AUDIO_SINK, "releaseExecutor")).shutdown();
                            // Clearing the field after shutdown means the static no longer refers
                            // to the stopped executor.
                            LibraryAccess.libraryStaticSet(AUDIO_SINK, "releaseExecutor", null);
                        }
                    }

                }

            }
        }

    }
}
