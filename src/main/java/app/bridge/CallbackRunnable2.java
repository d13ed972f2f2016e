package app.bridge;

import android.webkit.WebView;

import com.jieli.jl_fatfs.FatFileSystem;
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;
import com.jieli.lib.gif.GifConverter;
import com.jieli.lib.gif.model.GifConvertResult;

/**
 * Three constructors set `type`. `target`, `argument`, `label` and `flag` mean different things
 * for each type.
 */
public final class CallbackRunnable2 implements Runnable {
    public final int type;
    public final Object target;
    public final Object argument;
    public final String label;
    public final boolean flag;

    public CallbackRunnable2(WebViewClientProxy clientProxy, WebView webView, String url, boolean isReload) {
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
                WebViewClientProxy clientProxy = (WebViewClientProxy) this.target;
                WebView webView = (WebView) this.argument;
                WebViewClientApi api = clientProxy.api;
                ReplyListener listener = new ReplyListener(2);
                String url = this.label;
                pigeonchannel.ApiRegistrar registrar = api.registrar;
                // Sends the history update only when `clientProxy` is registered in the instance
                // manager. Otherwise it builds a missing-instance error and sends nothing.
                if (!((ReferenceCleaner) registrar.instanceManager).containsInstance(clientProxy)) {
                    pigeonsupport.FailureFactory.channelError("missing-instance-error",
                            "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    messaging.Messenger messenger = (messaging.Messenger) registrar.messenger;
                    messaging.ChannelCodec codec = registrar.codec();
                    new pigeonchannel.PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory",
                            codec, null, 24).send(arglists.ArgumentLists.of(clientProxy, webView, url, this.flag), new PigeonReply(5, listener));
                }
                return;
            case 1:
                ((FatFileSystem) this.target).a(this.flag, this.label, (OnFatFileProgressListener) this.argument);
                return;
            // Handles type 2 and any other value.
            default:
                GifConverter.ResultCallback resultCallback = (GifConverter.ResultCallback) this.target;
                GifConvertResult gifConvertResult = (GifConvertResult) this.argument;
                String text = this.label;
                GifConverter.a(resultCallback, this.flag, gifConvertResult, text);
                return;
        }
    }
}
