/*
 * Defers one of three calls until the runnable is run, with the constructor used fixing type to 0,
 * 1 or 2, and run switching on that type. The four shared fields are filled per constructor. Type
 * 0 forwards a WebViewClient doUpdateVisitedHistory event to Dart over a Pigeon message channel.
 * Type 1 passes the flag, text and listener to the file system's method a. Type 2 passes the
 * callback, flag, result and text to the static GifConverter.a.
 */
package app.bridge;

import android.webkit.WebView;

import com.jieli.jl_fatfs.FatFileSystem;
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;
import com.jieli.lib.gif.GifConverter;
import com.jieli.lib.gif.model.GifConvertResult;

import gallery.saver.PigeonApi;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.Arrays;

public final class CallbackRunnable2 implements Runnable {
    /**
     * Only the three constructors set this, to 0, 1 or 2; run sends 0 and 1 to their own cases and
     * everything else to the default branch.
     */
    public final int type;
    public final Object target;
    public final Object argument;
    public final String label;
    public final boolean flag;

    public CallbackRunnable2(WebViewClientArgs clientProxy, WebView webView, String url, boolean isReload) {
        this.type = 0;
        this.target = clientProxy;
        this.argument = webView;
        this.label = url;
        this.flag = isReload;
    }

    public CallbackRunnable2(FatFileSystem fatFileSystem, boolean flag, String text, OnFatFileProgressListener onFatFileProgressListener) {
        this.type = 1;
        this.target = fatFileSystem;
        this.flag = flag;
        this.label = text;
        this.argument = onFatFileProgressListener;
    }

    public CallbackRunnable2(GifConverter.ResultCallback resultCallback, boolean flag, GifConvertResult gifConvertResult, String text) {
        this.type = 2;
        this.target = resultCallback;
        this.flag = flag;
        this.argument = gifConvertResult;
        this.label = text;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                WebViewClientArgs clientProxy = (WebViewClientArgs) this.target;
                WebView webView = (WebView) this.argument;
                WebViewBridge api = clientProxy.bridge;
                ProbeFunction listener = new ProbeFunction(2);
                String url = this.label;
                PigeonApi registrar = api.pigeonRegistrar;
                // A client proxy that the registrar's instance manager does not hold gets a
                // missing-instance failure result, and no message is sent to Dart.
                if (!((InstanceManager) registrar.instanceManager).containsInstance(clientProxy)) {
                    KotlinResults.failure(new CachedAudio("missing-instance-error",
                            "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                            ""));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    // The arguments go as one list in the order client, web view, url, flag, and
                    // the reply goes to an ApiHandler of kind 5 wrapping the probe listener.
                    new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory",
                            codec).send(Arrays.asList(clientProxy, webView, url, this.flag), new ApiHandler(5, listener));
                }
                return;
            case 1:
                ((FatFileSystem) this.target).a(this.flag, this.label, (OnFatFileProgressListener) this.argument);
                return;
            // Type 2 reaches this branch, since no other value is produced by the constructors.
            default:
                GifConverter.ResultCallback resultCallback = (GifConverter.ResultCallback) this.target;
                GifConvertResult gifConvertResult = (GifConvertResult) this.argument;
                String text = this.label;
                GifConverter.a(resultCallback, this.flag, gifConvertResult, text);
                return;
        }
    }
}
