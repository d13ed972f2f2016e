/*
 * Receives JavaScript postMessage calls and posts each message as NativeTask opcode 0 through the
 * host's registrar, which relays it to Dart.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

public final class JsMessageChannel {
    public final WebViewBridge host;
    public final String channelName;

    public JsMessageChannel(String str, WebViewBridge webViewBridge) {
        this.channelName = str;
        this.host = webViewBridge;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        this.host.pigeonRegistrar.post(new NativeTask(this, message, 0));
    }
}
