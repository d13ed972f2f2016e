/*
 * Connects the voice translation code to Flutter, and builds its component graph only once both
 * the engine binding and an activity binding exist. `setupChannels` runs from both attach
 * callbacks and returns early until both are present. It then clears earlier state, builds one
 * shared `EventDispatcher` and the components that use it, and stores the controller and both
 * channels in `PluginState`. Detach callbacks call `PluginState.teardown()`, and a reattach runs
 * the full setup again. Microphone permission replies come back through
 * `onRequestPermissionsResult` and complete the controller's pending result.
 */
package app.voice

import android.Manifest
import android.content.pm.PackageManager
import app.bridge.MethodCallRouter
import app.cache.CacheEntry
import app.core.PluginState
import app.dispatch.DispatchHandler
import app.speech.EventDispatcher
import app.speech.MultimodalChatSession
import app.speech.NativeHostAudio
import app.speech.ObtuneAudioController
import app.speech.TtsCache
import app.speech.VoiceTranslateController
import app.speech.VoiceTranslateController2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class VoiceTranslatePlugin :
    FlutterPlugin,
    ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {
    var flutterBinding: FlutterPlugin.FlutterPluginBinding? = null
    var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterBinding = binding
        // When the engine attaches before any activity, setup returns early and runs again once an
        // activity attaches.
        setupChannels()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PluginState.teardown()
        flutterBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
        setupChannels()
    }

    /**
     * Everything is torn down on a configuration change. `onReattachedToActivityForConfigChanges`
     * rebuilds it through `onAttachedToActivity`.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        PluginState.teardown()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        PluginState.teardown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // With no controller, returning false leaves the result for other listeners.
        val controller = PluginState.controller ?: return false
        // Request code used by VoiceTranslateController2.requestMicrophonePermission
        if (requestCode != 7001) {
            return false
        }
        // The request code is ours, so true is returned even when no result is waiting.
        val pendingResult = controller.pendingPermissionResult ?: return true
        controller.pendingPermissionResult = null
        var granted = false
        // Permission is granted only if `RECORD_AUDIO` appears with a granted entry at the same
        // index. Empty arrays give false, and `getOrNull` covers a shorter `grantResults`.
        for (index in permissions.indices) {
            if (permissions[index] == Manifest.permission.RECORD_AUDIO &&
                grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
            ) {
                granted = true
                break
            }
        }
        pendingResult.success(granted)
        return true
    }

    fun setupChannels() {
        val binding = flutterBinding ?: return
        val activity = activityBinding?.activity ?: return
        val messenger = binding.binaryMessenger
        val appContext = binding.applicationContext
        // Clears whatever an earlier setup stored, since this runs on every attach.
        PluginState.teardown()
        // One dispatcher is shared by every component and by the event channel's stream handler.
        val dispatcher = EventDispatcher()
        val nativeHostAudio = NativeHostAudio(dispatcher)
        PluginState.nativeAudio = nativeHostAudio
        val voiceDraftAudio = ObtuneAudioController(appContext, dispatcher)
        val voiceDraftRecorder = VoiceTranslateController(appContext, dispatcher, voiceDraftAudio, nativeHostAudio)
        val voiceTranslation = TtsCache(appContext, dispatcher, voiceDraftAudio, nativeHostAudio)
        val chatSession = MultimodalChatSession(appContext, dispatcher, voiceDraftAudio, voiceTranslation, nativeHostAudio)
        val playbackController = DispatchHandler(5, dispatcher)
        val translateChannel =
            VoiceTranslateController2(
                appContext,
                activity,
                voiceDraftAudio,
                voiceDraftRecorder,
                chatSession,
                playbackController,
                voiceTranslation,
            )
        PluginState.controller = translateChannel
        val eventChannel = EventChannel(messenger, "com.obdanix.language_learning_module/obtune_sdk_events")
        eventChannel.setStreamHandler(CacheEntry(10, dispatcher))
        PluginState.channel = eventChannel
        val translateChannel2 =
            MethodChannel(
                messenger,
                "com.obdanix.language_learning_module/obtune_sdk",
            )
        // Method calls on this channel go to the router built around the controller.
        translateChannel2.setMethodCallHandler(MethodCallRouter(4, translateChannel))
        PluginState.saver = translateChannel2
    }
}
