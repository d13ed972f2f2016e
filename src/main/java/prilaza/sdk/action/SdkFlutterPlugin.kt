/*
 * Connects native handlers to Flutter method and event channels and ties their lifetime to the
 * Flutter engine and activity callbacks. Attaching to the engine stores the messenger and creates
 * the SPP handler. Attaching to an activity stores the activity. Both paths call registerChannels,
 * which registers the app channels only once both values are present. Activity and engine detach
 * both run releaseResources, which unregisters and destroys the app handlers, while engine detach
 * also shuts down the SPP handler.
 */
package prilaza.sdk.action

import android.app.Activity
import android.util.Log

import app.talretec.TalreTecSdk
import app.audio.external.ExternalAudioBridge
import app.audio.external.SimultaneousCallback
import app.bridge.MethodCallRouter
import app.glass.GlassCallbackHandler
import app.glass.GlassSdkPlugin
import app.spp.BluetoothSppPlugin
import app.update.AppUpdatePlugin
import backgroundrecording.BackgroundRecordingPlugin
import gallery.saver.GallerySaverHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class SdkFlutterPlugin :
    FlutterPlugin,
    ActivityAware {

    /**
     * Set only while an activity is attached; registerChannels needs both this and the messenger.
     */
    var activity: Activity? = null
    var messenger: BinaryMessenger? = null

    /**
     * A non-null value here is also the guard that stops registerChannels from registering twice.
     */
    var glassHandler: GlassSdkPlugin? = null
    var prilaZaHandler: ExternalAudioBridge? = null
    var bluetrumHandler: BluetoothSppPlugin? = null

    /**
     * Receives the same engine and activity callbacks as this plugin, forwarded in step.
     */
    val delegate = BackgroundRecordingPlugin()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
        val contextRef = binding.applicationContext

        // Bluetrum SPP channels
        BluetoothSppPlugin(contextRef).let { handler ->
            MethodChannel(binding.binaryMessenger, "com.fentelor.sdk/bluetrum_spp").apply {
                setMethodCallHandler(handler)
                // The handler keeps its own channels so that engine detach can unregister them
                // later.
                handler.channel = this
            }
            EventChannel(binding.binaryMessenger, "com.fentelor.sdk/bluetrum_spp_events").apply {
                setStreamHandler(handler)
                handler.eventChannel = this
            }
            bluetrumHandler = handler
        }

        delegate.onAttachedToEngine(binding)

        // If no activity is attached yet, this returns early; onAttachedToActivity retries it.
        registerChannels()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        releaseResources()

        val handler = bluetrumHandler
        // The destroyed flag is set before teardown, so a second detach skips the disconnect and
        // executor shutdown.
        if (handler != null && !handler.destroyed) {
            handler.destroyed = true
            handler.disconnect("Plugin detached", false)
            // shutdownNow interrupts running tasks and drops queued ones, so pending connects and
            // writes do not finish.
            handler.connectExecutor.shutdownNow()
            handler.writeExecutor.shutdownNow()
            handler.channel?.setMethodCallHandler(null)
            handler.eventChannel?.setStreamHandler(null)
            handler.channel = null
            handler.eventChannel = null
            handler.eventSink = null
        }
        bluetrumHandler = null

        delegate.onDetachedFromEngine(binding)
        messenger = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        delegate.onAttachedToActivity(binding)
        registerChannels()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // onDetachedFromActivityForConfigChanges already released the app handlers, so this
        // rebuilds them for the new activity.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromActivity() {
        releaseResources()
        delegate.onDetachedFromActivity()
        activity = null
    }

    // Called from both attach paths; registers the app channels once activity and messenger are both set
    private fun registerChannels() {
        val act = activity ?: return
        val msg = messenger ?: return
        // Skipping here keeps duplicate handlers from being created for channels that are already
        // set.
        if (glassHandler != null) return // Already registered

        // 1. Glass Setup
        val glassSdk = GlassSdkPlugin(act)
        EventChannel(msg, "com.fentelor.kunjing.app/glass_sdk_events")
            .setStreamHandler(GlassCallbackHandler(glassSdk))
        MethodChannel(msg, "com.fentelor.kunjing.app/glass_sdk")
            .setMethodCallHandler(MethodCallRouter(9, glassSdk))

        // 2. Little Fan Setup
        val fanSdk = ExternalAudioBridge(act)
        EventChannel(msg, "com.fentelor.kunjing.app/little_fan_sdk_events")
            .setStreamHandler(SimultaneousCallback(fanSdk))
        MethodChannel(msg, "com.fentelor.kunjing.app/little_fan_sdk")
            .setMethodCallHandler(MethodCallRouter(10, fanSdk))

        // 3. Cross-Wiring
        glassSdk.wifiCallbackA = PluginActionHandler(fanSdk, 0)
        glassSdk.wifiCallbackB = PluginActionHandler(fanSdk, 1)
        glassSdk.wifiCallbackC = PluginActionHandler(fanSdk, 2)

        // 4. Gallery & App Update
        MethodChannel(msg, "com.fentelor.kunjing.app/gallery_saver")
            .setMethodCallHandler(GallerySaverHandler(act))
        MethodChannel(msg, "com.fentelor.kunjing.app/app_update")
            .setMethodCallHandler(AppUpdatePlugin(act))

        // Assigned last, so the guard above only reports registration once every channel is set.
        glassHandler = glassSdk
        prilaZaHandler = fanSdk
    }

    private fun releaseResources() {
        // Unregister the app channels first so no further calls reach the released handlers.
        messenger?.let { msg ->
            listOf("glass_sdk", "little_fan_sdk", "gallery_saver", "app_update").forEach {
                // A new channel object with the same name reaches the same messenger registration,
                // so passing null removes the existing handler.
                MethodChannel(msg, "com.fentelor.kunjing.app/$it").setMethodCallHandler(null)
            }
            listOf("glass_sdk_events", "little_fan_sdk_events").forEach {
                EventChannel(msg, "com.fentelor.kunjing.app/$it").setStreamHandler(null)
            }
        }
        glassHandler?.destroy()

        prilaZaHandler?.apply {
            // Any exception is logged and dropped, so both handler fields are still cleared below.
            try {
                stopPlayback()
                stopExternalRecording(false)

                val track = audioTrack
                if (track != null) {
                    track.release()
                }
                audioTrack = null

                val currentContext = TalreTecSdk.appContext
                TalreTecSdk.release()
            } catch (e: Exception) {
                Log.e("PrilaZaSdkPlugin", "destroy error: ${e.message}")
            }
        }
        // Clearing these lets the next registerChannels call build fresh handlers.
        glassHandler = null
        prilaZaHandler = null
    }
}
