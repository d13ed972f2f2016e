/*
 * Bridges a Flutter method channel to a recording service. Attaching to the engine keeps the
 * application context and registers this object as the channel's handler. Each call then builds an
 * intent for the service, and its action says whether to start or stop. Activity lifecycle
 * callbacks do nothing, and detaching from the engine unregisters the handler.
 */
package backgroundrecording

import android.content.Context
import android.content.Intent
import com.fentelor.kunjing.app.BackgroundRecordingService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Starts and stops BackgroundRecordingService from channel
 * `com.fentelor.kunjing.app/background_recording` (methods startRecording, stopRecording).
 * SdkFlutterPlugin hands it every lifecycle call.
 */
class BackgroundRecordingPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Set in onAttachedToEngine before the handler is registered, so onMethodCall can always read
     * it.
     */
    lateinit var context: Context
    var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.fentelor.kunjing.app/background_recording").apply {
            setMethodCallHandler(this@BackgroundRecordingPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler keeps calls from reaching this object once the engine is gone.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onDetachedFromActivity() {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val intent = Intent(context, BackgroundRecordingService::class.java)
        // Start uses startForegroundService, which requires the service to enter the foreground
        // soon after. Stop goes through a plain startService, so a running service receives the
        // stop action as a new command.
        when (call.method) {
            "startRecording" -> context.startForegroundService(intent.setAction("START_RECORDING"))
            "stopRecording" -> context.startService(intent.setAction("STOP_RECORDING"))
            else -> return result.notImplemented()
        }
        // Reached only for the two known methods, because unknown ones return after
        // notImplemented; each call is answered exactly once.
        result.success(null)
    }
}
