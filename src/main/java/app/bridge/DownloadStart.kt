/*
 * Runnable that reports a WebView download to Dart. It looks up the Dart identifier of the
 * listener in the registrar's InstanceManager. It then sends that identifier and the five download
 * details as one list on the DownloadListener pigeon channel, without waiting for a reply.
 */
package app.bridge

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/** Tells Dart, by the listener's identifier, that the WebView started a download. */
class DownloadStart(
    private val listener: DownloadListenerAdapter,
    private val url: String,
    private val userAgent: String,
    private val contentDisposition: String,
    private val mimetype: String,
    private val contentLength: Long
) : Runnable {
    override fun run() {
        val registrar = listener.host.pigeonRegistrar
        // getIdentifier returns null for a listener that was never added, and that null becomes
        // the first list element.
        val identifier = (registrar.instanceManager as InstanceManager).getIdentifier(listener)
        // A new channel is built on each run; the element order must match what the Dart side
        // decodes.
        BasicMessageChannel(
            registrar.messenger as BinaryMessenger,
            "dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart",
            StandardMessageCodec.INSTANCE
        ).send(listOf(identifier, url, userAgent, contentDisposition, mimetype, contentLength))
    }
}
