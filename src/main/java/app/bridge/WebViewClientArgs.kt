package app.bridge

import android.webkit.WebViewClient

/**
 * The WebViewClient the bridge hands to WebViews; it keeps the value Dart set for
 * shouldOverrideUrlLoading.
 */
class WebViewClientArgs(@JvmField val bridge: WebViewBridge) : WebViewClient() {
    @JvmField var returnValueForShouldOverrideUrlLoading = false

    companion object {
        /** Read only to initialise the class (ProbeFunction kind 2). */
        @JvmField var mode = 0
    }
}
