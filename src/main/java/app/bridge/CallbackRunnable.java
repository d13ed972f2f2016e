/*
 * Packs four untyped argument slots and an int selector into one Runnable, so many unrelated
 * deferred calls can share a single class. run casts each slot to the type the chosen case
 * expects, so a caller must fill the slots in the order that case reads them, or a
 * ClassCastException follows. The first four cases forward WebViewClient events to Dart over a
 * Flutter BasicMessageChannel, but only for a client still registered with the registrar's
 * instance manager. The other cases push an event map to an event sink, refresh authorization
 * before posting work, store session state, start an activity behind a latch, or pass the slots
 * straight to a library method.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.AsrEngine;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.MemoryConversationService;
import com.jieli.bluetooth_connect.impl.BluetoothBle;
import com.jieli.bmp_convert.BmpConvert;
import com.jieli.bmp_convert.ConvertResult;
import com.jieli.bmp_convert.OnConvertListener;
import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;
import com.jieli.jl_bt_ota.tool.data_handler.RcspDataHandler;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaSource;
import gallery.saver.PigeonApi;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Triple;
import app.speech.EventDispatcher;
import app.speech.ErrorReporter;
import app.speech.VoiceTranslateController2;
import app.endpoint.ObtuneSdk;
import app.update.AppUpdatePlugin;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import ai.obdanix.live.ResponseCallback2;
import ai.obdanix.live.SessionInfo;
import sdk.api.RecognitionCallback;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** Deferred call; {@code kind} selects which of the bundled operations runs. */
public final class CallbackRunnable implements Runnable {
    /**
     * The slots are public and final and are set once in the constructor. Their meaning depends
     * entirely on kind, and nothing checks that the stored types match until run casts them.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    /**
     * Fixed at construction, so a given instance performs the same operation every time it runs.
     */
    public final int kind;

    /**
     * Stores the arguments without casting or null checks, so a wrong type or a null shows up only
     * later, when run executes.
     */
    public CallbackRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // Kinds 0 to 12 each have a case. Any other value, negative ones included, falls to the
        // default case, which treats the slots as a dispatcher, listener, period id and error.
        switch (this.kind) {
            case 0: {
                // Only the WebView and the two Message slots are null-checked. The client in the
                // first slot is dereferenced for its bridge, so a null client throws
                // NullPointerException rather than a named-argument error.
                WebViewClientArgs client = (WebViewClientArgs) this.first;
                WebView view = (WebView) this.second;
                Intrinsics.checkNotNullParameter(view, "viewArg");
                Message dontResend = (Message) this.third;
                Intrinsics.checkNotNullParameter(dontResend, "dontResendArg");
                Message resend = (Message) this.fourth;
                Intrinsics.checkNotNullParameter(resend, "resendArg");
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission";
                ProbeFunction callback = new ProbeFunction(2);
                WebViewBridge bridge = client.bridge;
                PigeonApi registrar = bridge.pigeonRegistrar;
                // A client that the instance manager no longer holds gets no message. A failure
                // value with the code missing-instance-error is built instead, and nothing goes
                // over the channel.
                if (!((InstanceManager) registrar.instanceManager).containsInstance(client)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error",
                            "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    // The message is the client, view and both Messages in that order, and the
                    // reply goes to an ApiHandler wrapping the callback. A new channel object is
                    // made on each run rather than kept.
                    new BasicMessageChannel(messenger, channelName, codec).send(Arrays.asList(client, view, dontResend, resend), new ApiHandler(2, callback));
                }
                break;
            }
            // Follows the same steps as case 0, for an SSL error. It differs only in the channel
            // name, the argument types and the ApiHandler variant that takes the reply.
            case 1: {
                WebViewClientArgs client = (WebViewClientArgs) this.first;
                WebView view = (WebView) this.second;
                Intrinsics.checkNotNullParameter(view, "viewArg");
                SslErrorHandler handler = (SslErrorHandler) this.third;
                Intrinsics.checkNotNullParameter(handler, "handlerArg");
                SslError error = (SslError) this.fourth;
                Intrinsics.checkNotNullParameter(error, "errorArg");
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError";
                ProbeFunction callback = new ProbeFunction(2);
                WebViewBridge bridge = client.bridge;
                PigeonApi registrar = bridge.pigeonRegistrar;
                if (!((InstanceManager) registrar.instanceManager).containsInstance(client)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    new BasicMessageChannel(messenger, channelName, codec).send(Arrays.asList(client, view, handler, error), new ApiHandler(3, callback));
                }
                break;
            }
            // Unlike cases 0 and 1, the reply for this case and the next goes to a VoidApiHandler
            // rather than an ApiHandler.
            case 2: {
                WebViewClientArgs client = (WebViewClientArgs) this.first;
                WebView webView = (WebView) this.second;
                Intrinsics.checkNotNullParameter(webView, "webViewArg");
                WebResourceRequest request = (WebResourceRequest) this.third;
                Intrinsics.checkNotNullParameter(request, "requestArg");
                WebResourceError error = (WebResourceError) this.fourth;
                Intrinsics.checkNotNullParameter(error, "errorArg");
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError";
                ProbeFunction callback = new ProbeFunction(2);
                WebViewBridge bridge = client.bridge;
                PigeonApi registrar = bridge.pigeonRegistrar;
                if (!((InstanceManager) registrar.instanceManager).containsInstance(client)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    new BasicMessageChannel(messenger, channelName, codec).send(Arrays.asList(client, webView, request, error), new VoidApiHandler(29, callback));
                }
                break;
            }
            // Carries an HTTP error: the request that was made and the WebResourceResponse that
            // came back, both required non-null.
            case 3: {
                WebViewClientArgs client = (WebViewClientArgs) this.first;
                WebView webView = (WebView) this.second;
                Intrinsics.checkNotNullParameter(webView, "webViewArg");
                WebResourceRequest request = (WebResourceRequest) this.third;
                Intrinsics.checkNotNullParameter(request, "requestArg");
                WebResourceResponse response = (WebResourceResponse) this.fourth;
                Intrinsics.checkNotNullParameter(response, "responseArg");
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError";
                ProbeFunction callback = new ProbeFunction(2);
                WebViewBridge bridge = client.bridge;
                PigeonApi registrar = bridge.pigeonRegistrar;
                if (!((InstanceManager) registrar.instanceManager).containsInstance(client)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    new BasicMessageChannel(messenger, channelName, codec).send(Arrays.asList(client, webView, request, response), new VoidApiHandler(22, callback));
                }
                break;
            }
            case 4: {
                // The slots are the dispatcher, the capability name, the event type and the
                // payload map. None of the last three is null-checked before it goes into the map.
                EventDispatcher dispatcher = (EventDispatcher) this.first;
                String $context = (String) this.second;
                String $kind = (String) this.third;
                Map $payload = (Map) this.fourth;
                EventChannel.EventSink sink = (EventChannel.EventSink) dispatcher.sink;
                // With no sink attached, the event is dropped silently and nothing is queued for
                // later. Otherwise Dart receives one map with the keys capability, type and data,
                // holding the second, third and fourth slots.
                if (sink != null) {
                    sink.success(MapsKt.mapOf(new Pair("capability", $context), new Pair("type", $kind), new Pair("data", $payload)));
                }
                break;
            }
            case 5: {
                // The slots are the authorization object, the controller (only its handler is
                // used), the action to run and the Flutter result.
                ObtuneSdk $authorization = (ObtuneSdk) this.first;
                Handler handler = ((VoiceTranslateController2) this.second).handler;
                Function0 $action = (Function0) this.third;
                MethodChannel.Result $result = (MethodChannel.Result) this.fourth;
                // The refresh runs on whatever thread runs this task. Only the action or the error
                // report moves onto the controller's handler, so the result is answered there.
                try {
                    $authorization.refreshAuthenticationIfNeeded();
                    handler.post($action::invoke);
                } catch (Throwable error) {
                    // Any Throwable from the refresh, or from posting the action, is caught and
                    // handed to ErrorReporter along with the result, so the caller is not left
                    // without a path for the error.
                    handler.post(new ErrorReporter($result, error, 0));
                }
                break;
            }
            case 6: {
                VoiceTranslateController2 controller = (VoiceTranslateController2) this.first;
                Triple<String, String, Boolean> $session = (Triple<String, String, Boolean>) this.second;
                MethodChannel.Result $result = (MethodChannel.Result) this.third;
                ObtuneSdk $authorization = (ObtuneSdk) this.fourth;
                // The session triple is stored on the controller before the reply is sent, so code
                // that reacts to the success already sees the new session.
                controller.session = $session;
                $result.success(VoiceTranslateController2.buildAuthenticationStatus($authorization));
                break;
            }
            case 7: {
                // The outcome goes back through shared objects: an exception from startActivity is
                // stored in the ObjectRef's element, and the latch marks completion.
                AppUpdatePlugin plugin = (AppUpdatePlugin) this.first;
                Intent $intent = (Intent) this.second;
                Ref.ObjectRef $error = (Ref.ObjectRef) this.third;
                CountDownLatch $latch = (CountDownLatch) this.fourth;
                try {
                    plugin.activity.startActivity($intent);
                } catch (Exception exception) {
                    $error.element = exception;
                } finally {
                    // Counting down in finally releases anyone waiting on the latch whether or not
                    // startActivity throws. A waiter that reads the ObjectRef after its await
                    // returns sees any stored exception, because the latch orders the write before
                    // the read.
                    $latch.countDown();
                }
                break;
            }
            case 8: {
                // The slots go to the static call in order: the service, the session info, the
                // response callback and the string.
                MemoryConversationService.dispatchPostSessionTitle((MemoryConversationService) this.first, (SessionInfo) this.second, (ResponseCallback2) this.third, (String) this.fourth);
                break;
            }
            case 9: {
                // The slots go in order as the engine, the recognition config, the raw audio bytes
                // and the recognition callback.
                AsrEngine.transcribeOnce((AsrEngine) this.first, (SpeechRecognitionConfig) this.second, (byte[]) this.third, (RecognitionCallback) this.fourth);
                break;
            }
            case 10: {
                // The slots pass through in order, with the device second and the two UUIDs third
                // and fourth.
                BluetoothBle.b((BluetoothBle) this.first, (BluetoothDevice) this.second, (UUID) this.third, (UUID) this.fourth);
                break;
            }
            case 11: {
                ((BmpConvert) this.first).a((ConvertResult) this.second, (OnConvertListener) this.third, (String) this.fourth);
                break;
            }
            case 12: {
                // The handler, callback, error and send info are passed in slot order to the
                // static call.
                RcspDataHandler.e((RcspDataHandler) this.first, (CommandCallback) this.second, (BaseError) this.third, (SendDataInfo) this.fourth);
                break;
            }
            default: {
                // This is reached for every kind not matched above. The second slot is the
                // listener, and the window index is read from the dispatcher in the first slot.
                DrmSessionEventListener.EventDispatcher holder = (DrmSessionEventListener.EventDispatcher) this.first;
                MediaSource.MediaPeriodId value = (MediaSource.MediaPeriodId) this.third;
                Exception error = (Exception) this.fourth;
                int code = holder.windowIndex;
                ((DrmSessionEventListener) this.second).onDrmSessionManagerError(code, value, error);
            }
        }

    }
}
