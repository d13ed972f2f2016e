package app.bridge

import android.content.Context
import android.webkit.WebView

/** The WebView the bridge creates; creating it registers the WebView's display listeners. */
class DisplayTracker(bridge: WebViewBridge) : WebView(bridge.pigeonRegistrar.context as Context), DestroyableInstance {
    companion object {
        /** Read only to initialise the class (ProbeFunction kind 3). */
        @JvmField var mode = 0
    }
}
