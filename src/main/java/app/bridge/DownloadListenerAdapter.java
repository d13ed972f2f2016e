/*
 * Forwards each WebView download start to the host bridge by posting a DownloadStart task, with
 * every argument, through the registrar instead of handling it inline.
 */
package app.bridge;

import android.webkit.DownloadListener;

public final class DownloadListenerAdapter implements DownloadListener {
    public final WebViewBridge host;

    public DownloadListenerAdapter(WebViewBridge host) {
        this.host = host;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.host.pigeonRegistrar.post(new DownloadStart(this, url, userAgent, contentDisposition, mimetype, contentLength));
    }
}
