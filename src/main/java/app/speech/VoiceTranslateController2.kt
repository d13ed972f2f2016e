/*
 * Holds the audio, recording, chat, playback and TTS components of one plugin setup, and answers
 * the Flutter method calls that span them. `stop` tears those components down and destroys the SDK
 * last, after every part that uses it has stopped. Microphone permission is requested through the
 * activity, and the pending `MethodChannel.Result` is kept in `pendingPermissionResult` until the
 * plugin's permission callback answers it. The async helpers first confirm the SDK is initialized,
 * then run the block on a new thread. The companion reports initialization and authentication
 * state as a map for Flutter.
 */
package app.speech

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.bridge.CallbackRunnable
import app.core.MathUtil
import app.dispatch.DispatchHandler
import app.endpoint.ObtuneSdk
import sdk.api.StreamHandle
import app.voice.HostBridgeRegistry
import io.flutter.plugin.common.MethodChannel

class VoiceTranslateController2(
    @JvmField val applicationContext: Context,
    @JvmField val activity: Activity,
    @JvmField val tts: ObtuneAudioController,
    @JvmField val voiceRecorder: VoiceTranslateController,
    @JvmField val translator: MultimodalChatSession,
    @JvmField val player: DispatchHandler,
    @JvmField val translationSession: TtsCache,
) {
    @JvmField var pendingPermissionResult: MethodChannel.Result? = null
    @JvmField var session: Triple<String, String, Boolean>? = null
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The session id and request counter are bumped before their components are reset. Output is
     * stopped only when a request id exists, and `ObtuneSdk.destroy()` runs last.
     */
    fun stop() {
        session = null
        voiceRecorder.sessionId += 1L
        voiceRecorder.resetSession()
        translator.close()
        val streamHandle = player.activeStreamHandle as StreamHandle?
        streamHandle?.stop()
        player.activeStreamHandle = null
        translationSession.requestCounter++
        translationSession.currentRequestId?.let(translationSession.synthesizer::stopOutput)
        translationSession.currentRequestId = null
        translationSession.channel.resetFarTimeline("stop:" + "tts")
        tts.aecEnabled = false
        tts.aec.stop()
        ObtuneSdk.destroy()
    }

    fun getVolumePercent(): Double {
        // `getStreamMinVolume` exists only from Android P, so earlier versions treat the minimum
        // as 0.
        val minimum =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
            } else {
                0
            }
        val maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // An empty or inverted volume range would divide by zero or go negative, so it reports 0.
        if (maximum <= minimum) {
            return 0.0
        }
        // Example: minimum 0, maximum 15 and current 6 give 6/15 = 0.4, so 40.0 is passed to
        // `clampPercent`.
        val ratio = (current - minimum).toDouble() / (maximum - minimum)
        return MathUtil.clampPercent(ratio * 100.0)
    }

    fun requestMicrophonePermission(result: MethodChannel.Result) {
        // A registered host audio transport answers true without checking the OS permission.
        val sdk = synchronized(HostBridgeRegistry.lock) { HostBridgeRegistry.bridge }
        val session = sdk
        if (session != null) {
            result.success(true)
            return
        }
        val current = synchronized(HostBridgeRegistry.lock) { HostBridgeRegistry.bridge }
        // Without a host bridge, the answer is true only when `RECORD_AUDIO` is already granted.
        if (current != null || applicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            result.success(true)
            return
        }
        // Only one permission request can be in flight. A second caller gets an error, and the
        // first result is left untouched.
        if (pendingPermissionResult != null) {
            result.error("OBTUNE_MICROPHONE_PERMISSION_IN_PROGRESS", "\u9ea6\u514b\u98ce\u6743\u9650\u8bf7\u6c42\u6b63\u5728\u8fdb\u884c\u4e2d", null)
            return
        }
        // The result is stored unanswered and completed later by the permission callback with
        // request code 7001.
        pendingPermissionResult = result
        // Answered in VoiceTranslatePlugin.onRequestPermissionsResult
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7001)
    }

    fun runAsync(
        result: MethodChannel.Result,
        block: () -> Any?,
    ) {
        // `getInitializedSdk` has already sent the error, so this only returns.
        val sdk = getInitializedSdk(result) ?: return
        Thread(CallbackRunnable(sdk, this, block, result, 5)).start()
    }

    fun runAsyncWithResult(
        result: MethodChannel.Result,
        block: (ObtuneSdk) -> Any?,
    ) {
        val sdk = getInitializedSdk(result) ?: return
        // Binding the SDK into a no-argument block lets both helpers build the same
        // `CallbackRunnable`.
        val boundBlock: () -> Any? = { block(sdk) }
        Thread(CallbackRunnable(sdk, this, boundBlock, result, 5)).start()
    }

    companion object {
        @JvmStatic
        fun getInitializedSdk(result: MethodChannel.Result): ObtuneSdk? =
            runCatching {
                if (ObtuneSdk.isInitialized()) {
                    ObtuneSdk.getInstance()
                } else {
                    null
                }
            }.getOrNull() ?: run {
                result.error("OBTUNE_NOT_INITIALIZED", "Obtune SDK \u5c1a\u672a\u521d\u59cb\u5316", null)
                null
            }

        @JvmStatic
        fun buildAuthenticationStatus(sdk: ObtuneSdk?): Map<String, Any?> {
            val initialized = ObtuneSdk.isInitialized()
            // When the SDK isn't initialized, `&&` skips the authentication checks and both flags
            // are false.
            val authenticationUsable = initialized && ObtuneSdk.isAuthenticationUsable()
            val shouldRefreshAuthentication = initialized && ObtuneSdk.isAuthenticationRefreshRequired()
            // `authenticationState` is null when no SDK is passed or it has no `authState`.
            val auth =
                sdk?.authState?.let { credential ->
                    mapOf(
                        "terminalCode" to credential.terminalDid,
                        "originalDeviceId" to credential.binding?.provider,
                        "authorizationDeviceId" to credential.binding?.terminalCode,
                        "identityStatus" to credential.binding?.state?.name?.lowercase(),
                        "source" to credential.source.name,
                        "hasAccessToken" to credential.isValid,
                        "sid" to credential.token,
                        "expiresAtMillis" to credential.expiresAt,
                        "expired" to credential.isExpired,
                        "expiringSoon" to credential.isRefreshRequired,
                        "tokenUsable" to credential.isUsable,
                        "requiresRefresh" to credential.needsRefresh(),
                    )
                }
            return mapOf(
                "initialized" to initialized,
                "authenticationUsable" to authenticationUsable,
                "shouldRefreshAuthentication" to shouldRefreshAuthentication,
                "authenticationState" to auth,
            )
        }
    }
}
