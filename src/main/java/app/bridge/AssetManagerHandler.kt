package app.bridge

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.BasicMessageChannel

/**
 * The FlutterAssetManager channels of the webview bridge. Kind 0 creates the asset manager under
 * the identifier Dart chose, kind 1 lists an asset folder, any other kind answers an asset's path.
 */
class AssetManagerHandler(val bridge: WebViewBridge, val kind: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val args = message as List<*>
        val value = try {
            when (kind) {
                0 -> {
                    val context = bridge.pigeonRegistrar.context as Context
                    (bridge.pigeonRegistrar.instanceManager as InstanceManager).addDartCreatedInstance(args[0] as Long, AssetLookup(context.assets, FlutterLoader()))
                    listOf(null)
                }
                1 -> listOf((args[0] as AssetLookup).assets.list(args[1] as String)?.toList() ?: emptyList<String>())
                else -> listOf((args[0] as AssetLookup).flutterLoader.getLookupKeyForAsset(args[1] as String))
            }
        } catch (err: Throwable) {
            if (err is CachedAudio) {
                listOf(err.code, err.errorMessage, err.details)
            } else {
                listOf(err.javaClass.simpleName, err.toString(), "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err))
            }
        }
        reply.reply(value)
    }
}
