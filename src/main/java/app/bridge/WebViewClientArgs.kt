package app.bridge

import android.webkit.WebViewClient

/**
 * The WebViewClient the bridge hands to WebViews; it keeps the value Dart set for
 * shouldOverrideUrlLoading.
 */
class WebViewClientArgs(@JvmField val bridge: WebViewBridge) : WebViewClient() {
    @JvmField var returnValueForShouldOverrideUrlLoading = false
}
