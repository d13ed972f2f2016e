package app.bridge

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Reads Dart's reply to a WebView callback that returns nothing and hands the outcome to
 * callback: a three-element list is an error, any other list success, anything else a channel
 * failure. Kind 1 answers PigeonInternalInstanceManager.removeStrongReference, 5 JavaScriptChannel.postMessage, 22 WebViewClient.onReceivedHttpError, 24
 * WebViewClient.onReceivedHttpAuthRequest, any other WebViewClient.onReceivedRequestError.
 */
class VoidApiHandler(val kind: Int, val callback: (Any) -> Any?) : BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) {
        val method = when (kind) {
            1 -> "PigeonInternalInstanceManager.removeStrongReference"
            5 -> "JavaScriptChannel.postMessage"
            22 -> "WebViewClient.onReceivedHttpError"
            24 -> "WebViewClient.onReceivedHttpAuthRequest"
            else -> "WebViewClient.onReceivedRequestError"
        }
        if (reply is List<*>) {
            if (reply.size > 1) {
                callback(failure(CachedAudio(reply[0] as String, reply[1] as String, reply[2] as String?)))
            } else {
                callback(success(Unit))
            }
        } else {
            callback(
                failure(
                    CachedAudio(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.$method'.",
                        ""
                    )
                )
            )
        }
    }
}
