package app.bridge

import android.webkit.WebChromeClient

/** The WebChromeClient the bridge hands to WebViews; Dart answers its dialogs and file choosers. */
class PluginHolder(@JvmField val bridge: WebViewBridge) : WebChromeClient()
