/*
 * Routes calls from Flutter method and message channels to a speech controller, a smart-glasses
 * device plugin and an external audio bridge, and also serves as small adapters for media3
 * playback, Guava functions, Bluetooth library callbacks and WebView pigeon replies. One class
 * implements all of these interfaces. The kind integer chosen at construction selects the branch
 * each method runs, and target is cast to the type that branch expects, so a mismatched kind and
 * target fails with ClassCastException on first use. Method-call branches read call.arguments with
 * defaults and clamps, then either reply at once or pass result to the controller or task they
 * start, which then sends the reply.
 */
package app.bridge

import app.audio.external.ExternalAudioBridge
import app.audio.external.SimultaneousCallback
import app.media.ProxyAdapter
import app.talretec.ImagePrompt
import app.talretec.InterpretationConfig
import app.talretec.SdkInitConfig
import app.talretec.SessionRef
import app.talretec.TalreTecSdk
import app.talretec.sendTextMessageCoroutine
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View

import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.Session
import com.jieli.bluetooth.impl.RcspAuth
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation
import com.jieli.bluetooth.utils.CHexConver
import com.jieli.bluetooth_connect.bean.BluetoothOption
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage
import com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener
import com.jieli.bluetooth_connect.tool.BaseCbManager
import com.jieli.bluetooth_connect.tool.BleEventCbManager
import com.jieli.bluetooth_connect.util.ParseDataUtil
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper
import com.jieli.jl_bt_ota.tool.callback.BtEventCallbackHelper
import com.jieli.jl_fatfs.interfaces.OnFatFsOpResultListener
import com.jieli.jl_rcsp.impl.WatchOpImpl
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.watch.fatfs.FatFsWatch

import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Shared implementation behind several callback interfaces; [kind] selects the behaviour
 * and [target] holds the object it acts on.
 */
class MethodCallRouter(@JvmField val kind: Int, @JvmField val target: Any?) :
    io.flutter.plugin.common.BasicMessageChannel.MessageHandler<Any?>,
    io.flutter.plugin.common.BasicMessageChannel.Reply<Any?>, io.flutter.util.ViewUtils.ViewVisitor,
    io.flutter.plugin.common.MethodChannel.MethodCallHandler, com.google.common.base.Function<Any?, Any?>,
    androidx.media3.common.util.Consumer<Any>, RcspAuth.IRcspAuthOp,
    BaseCbManager.CallbackImpl, BaseCallbackHelper.ICallbackHandler, OnFatFsOpResultListener,
    com.google.common.base.Supplier<Any?>, androidx.media3.common.util.ListenerSet.Event<Any> {

    /**
     * The event time is not stored; only kind and target are kept, so this router behaves exactly
     * like one built with the primary constructor.
     */
    constructor(origin: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime, target: Any?, kind: Int) : this(kind, target)

    /**
     * The event time and the long value are both discarded and kind is fixed at 24, which invoke
     * handles by casting the listener and doing nothing else.
     */
    constructor(origin: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime, target: Any?, value: Long) : this(24, target)

    /**
     * Only the MediaLoadData survives as target, with kind 25; invoke has no case for 25, so it
     * falls to its else branch and writes the load's data type into the metrics listener.
     */
    constructor(
        origin: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
        info: androidx.media3.exoplayer.source.LoadEventInfo,
        target: androidx.media3.exoplayer.source.MediaLoadData,
        error: IOException,
        flag: Boolean
    ) :
        this(25, target)

    /**
     * Requires target to be VoiceTranslateController2. Each name either replies synchronously here
     * or hands result to a controller method or a task run through runAsync or runAsyncWithResult,
     * and that code then owns the reply. Names not listed get notImplemented.
     */
    private fun handleSpeechCall(call: io.flutter.plugin.common.MethodCall, result: io.flutter.plugin.common.MethodChannel.Result) {
        val plugin = target as app.speech.VoiceTranslateController2
        when (call.method) {
            "voiceTranslateFinishRecognitionDebugRecording" -> {
                // A missing reason, a non-string reason or one that is only whitespace falls back
                // to "explicit_boundary"; for example "  " trims to "" and takeIf turns it into
                // null.
                val args = call.arguments as? Map<*, *>
                val reason = (args?.get("reason") as? String)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "explicit_boundary"
                plugin.voiceRecorder.recognitionState.finishRecord(reason, true)
                // The reply is null and is sent as soon as finishRecord returns, so the caller
                // learns only that the request was passed on.
                result.success(null)
            }
            "voiceTranslateReanchorExternalAecFarTimeline" -> {
                // A non-map argument becomes an empty map here, so every lookup below yields null
                // and takes its default instead of failing.
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val reason = (args["reason"] as? String)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "playback_timeline_restart"
                // The gap is clamped to 0..1000 ms: 2500 becomes 1000, -5 becomes 0, a fractional
                // 12.7 truncates to 12, and a missing or non-numeric value becomes 0.
                val playbackGapMs = ((args["playbackGapMs"] as? Number)?.toInt() ?: 0).coerceIn(0, 1000)
                // result is passed on, so synthesizeSegment sends the reply for this call.
                plugin.voiceRecorder.synthesizeSegment(playbackGapMs, reason, result)
            }
            "multimodalChatSendText" -> {
                // Missing text becomes "" and is trimmed before the check, so whitespace-only text
                // is rejected like empty text.
                val text = (call.argument<String>("text") ?: "").trim()
                if (text.isBlank()) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "text 不能为空", null)
                    return
                }
                // OwnerTask carries the trimmed text and result, so the reply comes from that task
                // once runAsync executes it.
                plugin.runAsync(result, app.speech.OwnerTask(plugin, text, result, 0))
            }
            "voiceTranslateStopRecording" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // Silence is clamped to 0..2000 ms, so 3000 becomes 2000 and a missing value means
                // no trailing silence.
                val trailingSilenceMs =
                    ((args["trailingSilenceMs"] as? Number)?.toInt() ?: 0).coerceIn(0, 2000)
                // sendSilence receives result and replies; this branch sends nothing itself.
                plugin.voiceRecorder.sendSilence(trailingSilenceMs, result)
            }
            "voiceTranslateEnqueueExternalAecFarEnd" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // Missing audio becomes an empty array, which is still forwarded rather than
                // rejected.
                val bytes = call.argument<ByteArray>("audio") ?: ByteArray(0)
                // The sample rate defaults to 16000 and is floored at 1, so 0 or a negative value
                // becomes 1; the channel count is forced into 1..2, so 6 becomes 2 and 0 becomes
                // 1.
                val sampleRateHz = ((args["sampleRateHz"] as? Number)?.toInt() ?: 16000).coerceAtLeast(1)
                val channelCount = ((args["channelCount"] as? Number)?.toInt() ?: 1).coerceIn(1, 2)
                // Both monotonic timestamps stay null when absent; no default is substituted here.
                val acceptedAtMonotonicUs = (args["acceptedAtMonotonicUs"] as? Number)?.toLong()
                val estimatedPlayAtMonotonicUs = (args["estimatedPlayAtMonotonicUs"] as? Number)?.toLong()
                val timelineRestarted = args["timelineRestarted"] as? Boolean ?: false
                // Unlike the other numbers, the latency stays null when absent and is clamped to
                // 0..1000 only when present.
                val acceptedToAcousticLatencyMs =
                    (args["acceptedToAcousticLatencyMs"] as? Number)?.toInt()?.coerceIn(0, 1000)
                // Arguments are passed in this fixed positional order, and enqueueAudio receives
                // result and sends the reply.
                plugin.voiceRecorder.enqueueAudio(
                    bytes,
                    sampleRateHz,
                    channelCount,
                    acceptedAtMonotonicUs,
                    estimatedPlayAtMonotonicUs,
                    timelineRestarted,
                    acceptedToAcousticLatencyMs,
                    result
                )
            }
            "stopSpeechSynthesis" -> plugin.translationSession.stop(result)
            "multimodalChatStopLocalRecordingExternal" -> plugin.translator.shutdownDebug(result)
            "voiceTranslateStartRecordingExternal" -> plugin.runAsync(result, app.speech.MicSwitchTask(plugin, result, 4))
            "multimodalChatPrepareRecording" -> plugin.runAsync(result, app.speech.MicSwitchTask(plugin, result, 5))
            "multimodalChatStopRecording" -> plugin.runAsync(result, app.speech.MicSwitchTask(plugin, result, 0))
            "requestMicrophonePermission" -> plugin.requestMicrophonePermission(result)
            "multimodalChatCacheSpeech" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // The map is handed on together with result, and cacheAudio sends the reply.
                plugin.translator.cacheAudio(args as Map<String, Any>, result)
            }
            "isTestServerEnabled" -> result.success(app.endpoint.ObtuneSdk.isHostRoutingEnabled())
            "voiceTranslateHasActiveSession" -> {
                val args = call.arguments as? Map<*, *>
                // A missing owner becomes "", and because && short-circuits an empty owner answers
                // false without asking the recorder.
                val timelineOwner = (args?.get("sessionOwner") as? String)?.trim() ?: ""
                result.success(timelineOwner.isNotEmpty() && plugin.voiceRecorder.isSessionOwner(timelineOwner))
            }
            "multimodalChatSendAudio" -> {
                val bytes = call.argument<ByteArray>("audio") ?: ByteArray(0)
                // The array may be empty; feedAudio receives it with result and replies.
                plugin.translator.feedAudio(bytes, result)
            }
            "voiceTranslateStopRecordingExternal" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val trailingSilenceMs =
                    ((args["trailingSilenceMs"] as? Number)?.toInt() ?: 0).coerceIn(0, 2000)
                // Arguments and clamping match voiceTranslateStopRecording; the two names differ
                // only in calling interrupt instead of sendSilence.
                plugin.voiceRecorder.interrupt(trailingSilenceMs, result)
            }
            "isInitialized" -> result.success(app.endpoint.ObtuneSdk.isInitialized())
            "voiceTranslateSetHardwareAudioOutput" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // Both flags default to false when absent or not booleans, so a string "true"
                // counts as false.
                val enabled = args["enabled"] as? Boolean ?: false
                val followSystem = args["followSystem"] as? Boolean ?: false
                // The reply does not wait for the output change; null is sent as soon as
                // setHardwareAudioOutput returns.
                plugin.voiceRecorder.setHardwareAudioOutput(enabled, followSystem)
                result.success(null)
            }
            "multimodalChatStartRecordingExternal" -> plugin.runAsync(result, app.speech.MicSwitchTask(plugin, result, 1))
            "voiceTranslateUpdateExternalAecPlaybackLatency" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // Latency is clamped to 0..1000 ms, and a missing value becomes 0.
                val latencyMs = ((args["playbackLatencyMs"] as? Number)?.toInt() ?: 0).coerceIn(0, 1000)
                val controller = plugin.voiceRecorder
                // While hardwareReferenceEnabled is false nothing is queued and the caller gets
                // false. The reset call below answers null in the same case.
                if (!controller.hardwareReferenceEnabled) {
                    result.success(false)
                    return
                }
                // TaskRunnable runs on the recorder's executor, off the calling thread, and
                // receives the latency and result so it can send the reply from there.
                controller.executor.execute(app.speech.TaskRunnable(controller, latencyMs, result, 0))
            }
            "refreshAuthentication" -> {
                // getInitializedSdk is given result; when it returns null this branch sends
                // nothing further.
                val sdk = app.speech.VoiceTranslateController2.getInitializedSdk(result)
                if (sdk != null) {
                    try {
                        // Both callbacks arrive on the main thread.
                        app.endpoint.ObtuneSdk.refreshAuthenticationAsync(object : app.endpoint.CompletionListener {
                            override fun onFinished(success: Boolean) {
                                // onFinished ignores its success flag and always replies with the
                                // status built from the same sdk, so a refresh that reports false
                                // still answers with success.
                                result.success(app.speech.VoiceTranslateController2.buildAuthenticationStatus(sdk))
                            }

                            override fun onError(error: Throwable) {
                                // Asynchronous failures go through ErrorReporter with mode 0,
                                // while exceptions thrown while starting the refresh are caught
                                // below and reported with a fixed error code.
                                app.speech.ErrorReporter(result, error, 0).run()
                            }
                        })
                    } catch (throwable: Throwable) {
                        // The message falls back to a fixed text when throwable.message is null.
                        app.speech.ErrorReporter.replyError(
                            throwable,
                            result,
                            "OBTUNE_AUTH_REFRESH_FAILED",
                            throwable.message ?: "Obtune SDK token 强制刷新失败"
                        )
                    }
                }
            }
            "multimodalChatProvideContext" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // All three strings default to "" when missing or not strings and are trimmed
                // before checking.
                val contextId = ((args["contextId"] as? String) ?: "").trim()
                val scope = ((args["scope"] as? String) ?: "").trim()
                val content = ((args["content"] as? String) ?: "").trim()
                // Only the content length is logged, not the content.
                val contentChars = content.length
                Log.i(
                    "ObtuneContextBridge",
                    "provideContext bridge received contextId=$contextId scope=$scope contentChars=$contentChars"
                )
                // All three values must be non-blank; if any is blank control falls through to the
                // rejection log and error below.
                if (!contextId.isBlank() && !scope.isBlank() && !content.isBlank()) {
                    val metadataArg = args["metadata"] as? Map<*, *>
                    // Entries with non-string keys or null values are dropped; for example {"a":1,
                    // 2:"x", "b":null} becomes {"a":1}, and absent or non-map metadata becomes an
                    // empty map.
                    val metadata: Map<String, Any> = if (metadataArg != null) {
                        metadataArg.entries.mapNotNull { entry ->
                            val typedKey = entry.key as? String
                            val value = entry.value
                            if (typedKey != null && value != null) typedKey to value else null
                        }.toMap()
                    } else {
                        emptyMap()
                    }
                    // The lambda runs through runAsync; requireSession receives result, and when
                    // it returns null this lambda sends no reply of its own.
                    plugin.runAsync(result) {
                        val session = plugin.translator.requireSession(result)
                        if (session != null) {
                            session.sendContext(contextId, scope, content, metadata)
                            result.success(null)
                        }
                    }
                    // Returns after scheduling so the rejection below is not also sent.
                    return
                }
                Log.w(
                    "ObtuneContextBridge",
                    "provideContext bridge rejected invalid arguments contextIdBlank=" + contextId.isBlank() +
                        " scopeBlank=" + scope.isBlank() + " contentBlank=" + content.isBlank()
                )
                result.error("OBTUNE_INVALID_ARGUMENTS", "contextId、scope、content 不能为空", null)
            }
            "setPlaybackVolume" -> {
                val audioManager: AudioManager = plugin.audioManager
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // A missing or non-numeric value yields null and an error; any number is passed
                // through clampPercent before use.
                val percent = (args["value"] as? Number)?.let { app.core.MathUtil.clampPercent(it.toDouble()) }
                if (percent == null) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "value 必须是 0 到 100 的数字", null)
                } else {
                    // getStreamMinVolume exists only from API 28; on older versions the minimum is
                    // taken as 0.
                    val minVolume = if (Build.VERSION.SDK_INT >= 28) audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0
                    // Worked example: percent 50 with min 1 and max 15 gives 0.5 * 14 + 1 = 8.0,
                    // so level 8 is set. When max is not above min the minimum is used directly,
                    // avoiding an empty range.
                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // Maps 0..100 onto the stream's usable volume range.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        if (maxVolume > minVolume) {
                            (percent / 100.0 * (maxVolume - minVolume) + minVolume).roundToInt()
                                .coerceIn(minVolume, maxVolume)
                        } else {
                            minVolume
                        },
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                    )
                    // The reply is read back through getVolumePercent after setting, so it
                    // reflects the rounded stream level rather than the requested percent.
                    result.success(plugin.getVolumePercent())
                }
            }
            "multimodalChatSuppressOutputUntilUserSpeech" -> {
                val chat = plugin.translator
                // ttsActive stays true until multimodalChatClearOutputSuppression sets it back to
                // false; after setting it the controller is stopped and every stream whose key
                // starts with "multimodalChat:" is stopped.
                chat.ttsActive = true
                chat.controller.stop("multimodalChat")
                chat.streamRegistry.stopStreamsWithPrefix("multimodalChat:")
                result.success(null)
            }
            "deleteCachedSpeech" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val textController = plugin.translationSession
                // buildRequestOrReply receives result; a null request ends the branch here,
                // leaving any reply for that case to it.
                val request = app.speech.TtsCache.buildRequestOrReply(args, result) ?: return
                val audioFile: File = textController.getPcmFile(request)
                val metadataFile: File = textController.getMp3File(request)
                // exists() short-circuits, so a missing file counts as not deleted. The reply is
                // true when either file was removed and false when neither existed or both deletes
                // failed.
                val deletedAudio = audioFile.exists() && audioFile.delete()
                val deletedMetadata = metadataFile.exists() && metadataFile.delete()
                result.success(deletedAudio || deletedMetadata)
            }
            "llmChat" -> plugin.runAsyncWithResult(result, app.speech.CommandFunction(call, plugin, result, 6))
            "llmStop" -> {
                val llm = plugin.player
                // A null handle skips stop, but the handle is still cleared and the stopped event
                // posted, so repeated calls each post the event.
                val stream = llm.activeStreamHandle as sdk.api.StreamHandle?
                stream?.stop()
                llm.activeStreamHandle = null
                (llm.dispatcher as app.speech.EventDispatcher).postEvent(emptyMap<Any?, Any?>(), "llm", "stopped")
                result.success(null)
            }
            "multimodalChatClearOutputSuppression" -> {
                // Clears the flag that multimodalChatSuppressOutputUntilUserSpeech sets; no
                // streams are restarted.
                plugin.translator.ttsActive = false
                result.success(null)
            }
            "cacheSpeech" -> plugin.runAsyncWithResult(result, app.speech.CommandFunction(call, plugin, result, 3))
            "multimodalChatStopRecordingExternal" -> plugin.runAsync(result, app.speech.MicSwitchTask(plugin, result, 3))
            "translateText" -> plugin.runAsyncWithResult(result, app.speech.CommandFunction(call, plugin, result, 2))
            "voiceTranslateStartRecording" -> plugin.runAsync(result, app.speech.MicStartTask(call, plugin, result, 1))
            "multimodalChatSetHardwareAudioOutput" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val enabled = args["enabled"] as? Boolean ?: false
                val followSystem = args["followSystem"] as? Boolean ?: false
                // Only the enabled flag is stored; followSystem is passed to logRouteIgnored and
                // logged but changes nothing else.
                plugin.translator.hardwareAudioOutput = enabled
                app.speech.ObtuneAudioController.logRouteIgnored(followSystem)
                Log.i("MultimodalChatController", "setHardwareAudioOutput=$enabled followSystem=$followSystem")
                result.success(null)
            }
            "getCustomizedContent" -> {
                // Missing names become "" and are trimmed, so whitespace-only names are rejected.
                val fieldName = (call.argument<String>("fieldName") ?: "").trim()
                if (fieldName.isBlank()) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "fieldName 不能为空", null)
                    return
                }
                // ResultHandler with mode 0 receives the field name and result and supplies the
                // reply.
                plugin.runAsyncWithResult(result, app.speech.ResultHandler(fieldName, plugin, result, 0))
            }
            "voiceTranslateResetExternalAecFarTimeline" -> {
                val args = call.arguments as? Map<*, *>
                // The reason defaults to "explicit_reset" when missing, not a string or blank
                // after trimming.
                val reason = (args?.get("reason") as? String)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "explicit_reset"
                val controller = plugin.voiceRecorder
                // Nothing is queued while hardwareReferenceEnabled is false; the call still
                // completes with null.
                if (!controller.hardwareReferenceEnabled) {
                    result.success(null)
                    return
                }
                // The reset runs on the recorder executor and the reply is posted to mainHandler,
                // so result.success is called on the main thread after the reset has finished.
                controller.executor.execute {
                    controller.playback.resetFarTimeline(reason)
                    Log.i("VoiceTranslateController", "external AEC far timeline reset reason=$reason")
                    controller.mainHandler.post { result.success(null) }
                }
            }
            "initialize" -> {
                // The host bridge is read under HostBridgeRegistry.lock; initialisation is refused
                // when no bridge has been installed.
                val messengerCapability = synchronized(app.voice.HostBridgeRegistry.lock) { app.voice.HostBridgeRegistry.bridge }
                if (messengerCapability == null) {
                    result.error(
                        "OBTUNE_HOST_AUDIO_REQUIRED",
                        "宿主必须在初始化语言模块前安装 HostAudioTransport",
                        null
                    )
                    return
                }
                // Checks run in order: host bridge, argument map, deviceId, productCode; the first
                // failure sends its error and returns.
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "初始化参数不能为空", null)
                    return
                }
                val deviceId = (args["deviceId"] as? String)?.trim() ?: ""
                val productCode = (args["productCode"] as? String)?.trim() ?: ""
                // A blank accessToken is allowed; it selects the default initialisation path
                // below.
                val accessToken = (args["accessToken"] as? String)?.trim() ?: ""
                val forceReinitialize = args["forceReinitialize"] as? Boolean ?: false
                if (deviceId.isBlank()) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "deviceId 不能为空", null)
                    return
                }
                if (productCode.isBlank()) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "productCode 不能为空", null)
                    return
                }

                // The triple holds deviceId, productCode and only whether a token was given, so a
                // new token with the same ids and token presence compares equal to plugin.session.
                val request = Triple(deviceId, productCode, !accessToken.isBlank())
                // When the SDK is already up, reinitialisation is not forced and the triple equals
                // plugin.session, the current status is returned without restarting anything.
                if (app.endpoint.ObtuneSdk.isInitialized() && !forceReinitialize && plugin.session == request) {
                    var state: app.endpoint.ObtuneSdk? = null
                    try {
                        // isInitialized is rechecked inside the try; a getInstance failure leaves
                        // state null and buildAuthenticationStatus is called with null.
                        if (app.endpoint.ObtuneSdk.isInitialized()) {
                            state = app.endpoint.ObtuneSdk.getInstance()
                        }
                    } catch (ignored: Throwable) {
                        // The state stays empty when the SDK cannot report it.
                    }
                    result.success(app.speech.VoiceTranslateController2.buildAuthenticationStatus(state))
                    return
                }

                // An existing SDK, or a forced request, stops the plugin before the new init; a
                // first-time start that is not forced skips stop.
                if (forceReinitialize || app.endpoint.ObtuneSdk.isInitialized()) {
                    plugin.stop()
                }

                try {
                    // Both callbacks arrive on the main thread.
                    val listener = object : app.endpoint.ResultListener {
                        override fun onResult(sdk: app.endpoint.ObtuneSdk) {
                            // CallbackRunnable with mode 6 receives the plugin, the request
                            // triple, result and the new sdk, and runs directly inside the
                            // callback.
                            CallbackRunnable(plugin, request, result, sdk, 6).run()
                        }

                        override fun onError(error: Throwable) {
                            // ErrorReporter with mode 2 handles asynchronous init failures;
                            // exceptions thrown while starting init are caught below.
                            app.speech.ErrorReporter(result, error, 2).run()
                        }
                    }
                    // The token-based init is used only when a non-blank token was supplied.
                    if (accessToken.isBlank()) {
                        app.endpoint.ObtuneSdk.initAsyncDefault(plugin.applicationContext, deviceId, productCode, listener)
                    } else {
                        app.endpoint.ObtuneSdk.initAsyncWithToken(plugin.applicationContext, deviceId, productCode, accessToken, listener)
                    }
                } catch (throwable: Throwable) {
                    app.speech.ErrorReporter.replyError(
                        throwable,
                        result,
                        "OBTUNE_INIT_FAILED",
                        throwable.message ?: "Obtune SDK 初始化失败"
                    )
                }
            }
            "voiceTranslateSendAudio" -> {
                // Missing audio becomes an empty array.
                val bytes = call.argument<ByteArray>("audio") ?: ByteArray(0)
                val controller = plugin.voiceRecorder
                // While inputId is set, incoming audio is dropped and the call still succeeds with
                // null.
                if (controller.inputId != null) {
                    result.success(null)
                    return
                }
                // requireSession receives result; a null session ends the branch here.
                val session = controller.requireSession(result) ?: return
                // sessionId is captured at submit time and passed to the task alongside the
                // session, so a later voiceTranslateClose, which increments sessionId, leaves this
                // task holding an older value.
                val generation = controller.sessionId
                // AecNearSendTask runs on the recorder executor and receives result for the reply.
                controller.executor.execute(app.speech.AecNearSendTask(controller, generation, session, bytes, result))
            }
            "getPlaybackVolume" -> result.success(plugin.getVolumePercent())
            "multimodalChatStopLocalRecording" -> {
                val chat = plugin.translator
                // The debug recorder is notified before input capture is stopped.
                app.speech.AsrDebugRecorder.onRecordingStopped(chat.debugRecorder)
                chat.stopInputCapture()
                result.success(null)
            }
            "playCachedSpeech" -> plugin.runAsyncWithResult(result, app.speech.CommandFunction(call, plugin, result, 1))
            "synthesizeSpeech" -> plugin.runAsyncWithResult(result, app.speech.CommandFunction(call, plugin, result, 0))
            "multimodalChatStartLocalRecording" -> plugin.runAsync(result, app.speech.MicStartTask(call, plugin, result, 0))
            "voiceTranslateClose" -> {
                val controller = plugin.voiceRecorder
                // sessionId is incremented before resetSession, for example from 3 to 4, so tasks
                // queued with 3 no longer match the current value.
                controller.sessionId += 1L
                controller.resetSession()
                result.success(null)
            }
            "voiceTranslateStart" -> plugin.runAsyncWithResult(result, app.speech.CommandFunction(call, plugin, result, 5))
            "isHostAudioAvailable" -> {
                // Availability is true exactly when a bridge is installed, read under the same
                // lock as initialize.
                val available = synchronized(app.voice.HostBridgeRegistry.lock) { app.voice.HostBridgeRegistry.bridge != null }
                result.success(available)
            }
            "destroy" -> {
                // plugin.stop is the same teardown initialize runs before reinitialising.
                plugin.stop()
                result.success(null)
            }
            "ttsSetHardwareAudioOutput" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val enabled = args["enabled"] as? Boolean ?: false
                val followSystem = args["followSystem"] as? Boolean ?: false
                val textController = plugin.translationSession
                // Only outputActive is set; followSystem is logged and passed to logRouteIgnored.
                textController.outputActive = enabled
                app.speech.ObtuneAudioController.logRouteIgnored(followSystem)
                Log.i("TextCapabilityController", "setHardwareAudioOutput=$enabled followSystem=$followSystem")
                result.success(null)
            }
            "multimodalChatClose" -> {
                plugin.translator.close()
                result.success(null)
            }
            "multimodalChatStart" -> plugin.runAsyncWithResult(result, app.speech.CommandFunction(call, plugin, result, 4))
            "refreshAuthenticationIfNeeded" -> {
                // A null sdk ends the branch; getInitializedSdk received result.
                val sdk = app.speech.VoiceTranslateController2.getInitializedSdk(result) ?: return
                val callback = app.speech.DeferredAction(result, plugin, sdk)
                // The work runs on a new thread rather than the caller's; CallbackRunnable with
                // mode 5 gets the sdk, the plugin, the DeferredAction wrapping result, and result
                // itself.
                Thread(CallbackRunnable(sdk, plugin, callback, result, 5)).start()
            }
            "hasMicrophonePermission" -> {
                // An installed host bridge counts as permission regardless of RECORD_AUDIO;
                // otherwise checkSelfPermission returning 0, PERMISSION_GRANTED, means granted.
                val messengerCapability = synchronized(app.voice.HostBridgeRegistry.lock) { app.voice.HostBridgeRegistry.bridge }
                result.success(
                    messengerCapability != null ||
                        plugin.applicationContext.checkSelfPermission("android.permission.RECORD_AUDIO") == 0
                )
            }
            "setTestServerUrl" -> {
                // A missing URL becomes "" and is trimmed, so whitespace-only input is rejected.
                val url = call.argument<String>("url")?.trim() ?: ""
                if (url.isBlank()) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "测试服地址不能为空", null)
                    return
                }
                try {
                    app.endpoint.ObtuneSdk.setRoutingHost(url)
                    result.success(null)
                } catch (throwable: Throwable) {
                    app.speech.ErrorReporter.replyError(
                        throwable,
                        result,
                        "OBTUNE_SET_TEST_SERVER_URL_FAILED",
                        throwable.message ?: "Obtune SDK 测试服地址设置失败"
                    )
                }
            }
            "voiceTranslateUpdateRuntimeOptions" -> plugin.runAsync(result, app.speech.MicStartTask(call, plugin, result, 2))
            "runtimeState" -> {
                // runtimeState never replies with an error: when the SDK is not initialised or
                // cannot report, it replies with the status built from null.
                var state: app.endpoint.ObtuneSdk? = null
                try {
                    if (app.endpoint.ObtuneSdk.isInitialized()) {
                        state = app.endpoint.ObtuneSdk.getInstance()
                    }
                } catch (ignored: Throwable) {
                    // The state stays empty when the SDK cannot report it.
                }
                result.success(app.speech.VoiceTranslateController2.buildAuthenticationStatus(state))
            }
            "multimodalChatStartRecording" -> plugin.runAsync(result, app.speech.MicStartTask(call, plugin, result, 3))
            "multimodalChatStartLocalRecordingExternal" -> plugin.runAsync(result, app.speech.MicSwitchTask(plugin, result, 2))
            "setTestServerEnabled" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // A missing or non-boolean flag counts as false, so calling without arguments
                // disables host routing.
                val enabled = args["enabled"] as? Boolean ?: false
                try {
                    app.endpoint.ObtuneSdk.setHostRoutingEnabled(enabled)
                    result.success(null)
                } catch (throwable: Throwable) {
                    app.speech.ErrorReporter.replyError(
                        throwable,
                        result,
                        "OBTUNE_SET_TEST_SERVER_FAILED",
                        throwable.message ?: "Obtune SDK 测试服切换失败"
                    )
                }
            }
            "updateAccessToken" -> {
                // The token is trimmed before the blank check.
                val accessToken = (call.argument<String>("accessToken") ?: "").trim()
                if (accessToken.isBlank()) {
                    result.error("OBTUNE_INVALID_ARGUMENTS", "accessToken 不能为空", null)
                    return
                }
                try {
                    // A false return from setAccessToken sends a dedicated error and no status.
                    if (!app.endpoint.ObtuneSdk.setAccessToken(accessToken)) {
                        result.error(
                            "OBTUNE_ACCESS_TOKEN_UPDATE_FAILED",
                            "当前 SDK 认证模式不支持更新外部 accessToken",
                            null
                        )
                        return
                    }
                    // After a successful update the reply is the same status snapshot that
                    // runtimeState returns.
                    var state: app.endpoint.ObtuneSdk? = null
                    try {
                        if (app.endpoint.ObtuneSdk.isInitialized()) {
                            state = app.endpoint.ObtuneSdk.getInstance()
                        }
                    } catch (ignored: Throwable) {
                        // The state stays empty when the SDK cannot report it.
                    }
                    result.success(app.speech.VoiceTranslateController2.buildAuthenticationStatus(state))
                } catch (throwable: Throwable) {
                    app.speech.ErrorReporter.replyError(
                        throwable,
                        result,
                        "OBTUNE_ACCESS_TOKEN_UPDATE_FAILED",
                        throwable.message ?: "Obtune SDK accessToken 更新失败"
                    )
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Requires target to be GlassSdkPlugin. Most names forward to plugin methods or static helpers
     * that take result. Several build fixed device frames and send them with sendCustomData and a
     * null callback, replying as soon as the send returns, so the reply reports the hand-off, not
     * the device's answer. Unknown names get notImplemented.
     */
    private fun handleDeviceCall(call: io.flutter.plugin.common.MethodCall, result: io.flutter.plugin.common.MethodChannel.Result) {
        val plugin = target as app.glass.GlassSdkPlugin
        when (call.method) {
            "sendCurrentTimeToDevice" -> app.glass.GlassSdkPlugin.sendTimeSync(result)

            "getResolution" -> app.glass.GlassSdkPlugin.sendEmptyCommand(result)

            "connectDevice" -> {
                // A missing address becomes "" and is still passed to connectDevice.
                val address = call.argument<String>("mac") ?: ""
                plugin.connectDevice(address, result)
            }

            "setScreenHealthAncMode" -> plugin.setAncMode(call.argument<Int>("mode") ?: -1, result)

            "setVideoTime" -> app.glass.GlassSdkPlugin.sendValueCommand(call.argument<Int>("seconds") ?: 0, result)

            "restartDevice" -> app.glass.GlassSdkPlugin.sendBlankCommand(result)

            "getCurrentState" -> plugin.getConnectionState(result)

            "restoreDevice" -> app.glass.GlassSdkPlugin.sendSilentCommand(result)

            "setResolution" -> app.glass.GlassSdkPlugin.sendOptionCommand(call.argument<Int>("resolution") ?: 0, result)

            "getScreenCaseBattery" -> app.glass.GlassSdkPlugin.pauseDeviceStream(result)

            "stopReconnect" -> app.glass.GlassSdkPlugin.stopReconnect(result)

            "stopJieliRecording" -> plugin.stopRecording(result)

            "deleteBarrage" -> {
                val content = call.argument<String>("content") ?: ""
                // deleteBarrage and addBarrage share sendBarrage and differ only in the second
                // argument of ModeCallback, 0 here and 1 there.
                plugin.sendBarrage(content, result, app.glass.ModeCallback(content, 0))
            }

            "getKeyFunction" -> plugin.queryDeviceSettings(result)

            "connectDeviceBleType" -> {
                val address = call.argument<String>("mac") ?: ""
                // Same argument as connectDevice but routed to connectOta.
                plugin.connectOta(address, result)
            }

            "openWifiSettings" -> plugin.openWifiSettings(result)

            "requestSystemWifiReconnect" -> plugin.requestSystemWifiReconnect(result)

            "registerCallback" -> {
                plugin.registerCallbacksAfterOta()
                // Replies true as soon as registration returns, without checking its outcome.
                result.success(true)
            }

            "configEqInfo" -> plugin.setEqInfo(call.argument<Map<String, List<Number>>>("eqInfoMap"), result)

            "init" -> {
                // Order: initialise the glasses SDK with the plugin context, install the click
                // listener, register the BLE bridge, then ensure the encoded stream with null. The
                // second getInstance call's result is discarded.
                app.glass.sdk.GlassSdk.getInstance().initialize(plugin.context)
                app.glass.sdk.GlassSdk.getInstance()
                app.glass.sdk.GlassSdk.setListener(plugin.sdkClickListener)
                plugin.registerBleBridge()
                plugin.ensureEncodedStream(null)
                result.success(true)
            }

            "checkWatchSysLeftSize" -> {
                // needSize defaults to -1 when absent; reading it as Number accepts both Int and
                // Long from Dart.
                val needSize = call.argument<Number>("needSize")?.toLong() ?: -1L
                plugin.checkStorageSpace(needSize, result)
            }

            "getAudioTime" -> app.glass.GlassSdkPlugin.sendPlainCommand(result)

            "startJieliRecording" -> plugin.startTranslation(result)

            "startVideoAwEis" -> plugin.runFileTask(call.argument<String>("videoPath") ?: "", result)

            "disconnectDevice" -> plugin.disconnectDevice(call.argument<String>("mac"), result)

            "queryBleOtaStatus" -> plugin.getDeviceStatus(result)

            "getEqInfo" -> {
                // checkBleAvailable receives result; when it returns false this branch stops
                // without a reply of its own.
                if (!plugin.checkBleAvailable(result)) return
                try {
                    val manager = app.glass.sdk.GlassController.getInstance()
                    val controller = RCSPController.getInstance()
                    // The reply true only means the request was issued; the EQ data is handled by
                    // WallpaperCallback with mode 5.
                    controller.getEqInfo(controller.usingDevice, app.glass.sdk.WallpaperCallback(manager, 5))
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "sendCustomData" -> {
                val data = call.argument<ByteArray>("data") ?: ByteArray(0)
                app.glass.GlassSdkPlugin.sendCustomData(data, result)
            }

            "sendFileDownloadComplete" -> {
                val state = call.argument<Int>("state") ?: 0
                app.glass.GlassSdkPlugin.sendDownloadComplete(state, result)
            }

            "sendFunctionCommand" -> {
                // A missing function name defaults to "IDEA".
                val function = call.argument<String>("function") ?: "IDEA"
                app.glass.GlassSdkPlugin.sendDeviceAction(function, result)
            }

            "getWifiInfo" -> {
                try {
                    app.glass.sdk.GlassSdk.getInstance()
                    // Both getInstance results are discarded; the send itself is static.
                    app.glass.sdk.EarbudsAudio.getInstance()
                    // Device frames: 0xAA 0xF0 <command> <payload> <command + 1> 0x55.
                    val params = byteArrayOf(
                        0xAA.toByte(), 0xF0.toByte(), 0xA4.toByte(), 0x01, 0xA5.toByte(), 0x55
                    )
                    // No completion callback is passed, so the reply true is sent once the frame
                    // has been handed to sendCustomData.
                    app.glass.sdk.EarbudsAudio.sendCustomData(params, null)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "disconnectCurrentBleConnection" -> {
                try {
                    // The device is chosen in priority order: the one currently connecting, then
                    // the RCSP using device, then the first listed device that reports connected.
                    val btOperation: IBluetoothOperation? = RCSPController.getInstance().btOperation
                    val controller = RCSPController.getInstance()

                    val targetDevice: BluetoothDevice? = btOperation?.connectingDevice
                        ?: controller.usingDevice
                        ?: controller.connectedDeviceList?.firstOrNull {
                            controller.isDeviceConnected(it)
                        }

                    // With no device at all there is nothing to disconnect, and the reply is true.
                    if (targetDevice == null) {
                        result.success(true)
                        return
                    }
                    // The reply is disconnectBLEDevice's result, or false when there is no
                    // bluetooth operation object.
                    val result_disconnect = btOperation?.disconnectBLEDevice(targetDevice) ?: false
                    result.success(result_disconnect)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "getDeviceFileNum" -> {
                try {
                    app.glass.sdk.GlassSdk.getInstance()
                    app.glass.sdk.EarbudsAudio.getInstance()
                    // Same frame layout as getWifiInfo, differing in the command byte and the
                    // matching byte after the payload.
                    val params = byteArrayOf(
                        0xAA.toByte(), 0xF0.toByte(), 0xA1.toByte(), 0x01, 0xA2.toByte(), 0x55
                    )
                    app.glass.sdk.EarbudsAudio.sendCustomData(params, null)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "startOTA" -> {
                val url = call.argument<String>("url") ?: ""
                try {
                    app.glass.sdk.GlassSdk.getInstance()
                    app.glass.sdk.EarbudsAudio.getInstance()

                    // toByteArray uses UTF-8. The frame is urlLength + 5 bytes: three header
                    // bytes, the URL, then two trailer bytes. Example: a 10-byte URL gives 15
                    // bytes, with the URL at indices 3..12, 0xBD at 13 and 0x55 at 14; an empty
                    // URL gives 5 bytes.
                    val urlBytes = url.toByteArray()
                    val urlLength = urlBytes.size

                    val params = ByteArray(urlLength + 5)
                    params[0] = 0xAA.toByte()
                    params[1] = 0xF0.toByte()
                    params[2] = 0xBC.toByte()

                    System.arraycopy(urlBytes, 0, params, 3, urlLength)

                    params[urlLength + 3] = 0xBD.toByte()
                    params[urlLength + 4] = 0x55

                    app.glass.sdk.EarbudsAudio.sendCustomData(params, null)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "getVideoTime" -> {
                try {
                    app.glass.sdk.GlassSdk.getInstance()
                    app.glass.sdk.EarbudsAudio.getInstance()
                    val params =
                        byteArrayOf(0xAA.toByte(), 0xF0.toByte(), 0xB8.toByte(), 0x01, 0xB9.toByte(), 0x55)
                    app.glass.sdk.EarbudsAudio.sendCustomData(params, null)
                    // Unlike the other send-only branches, this one replies null rather than true.
                    result.success(null)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "getScreenHealthAncMode" -> plugin.runDeviceCommand(result, ProbeFunction(11))

            "notifyWallpaperWatchConnection" -> {
                // Two checks run before the call: checkBleAvailable, and an RCSP using device;
                // without a device the error is sent and nothing is initialised.
                if (!plugin.checkBleAvailable(result)) return
                if (RCSPController.getInstance().usingDevice == null) {
                    result.error(
                        "WALLPAPER_DEVICE_UNAVAILABLE",
                        "No connected BLE device is available for wallpaper initialization.",
                        null
                    )
                    return
                }
                try {
                    app.glass.sdk.GlassController.getInstance().notifyWatchConnection()
                    result.success(true)
                } catch (t: Throwable) {
                    // The error details carry the full stack trace string.
                    result.error(
                        "WALLPAPER_INITIALIZATION_ERROR",
                        t.message ?: "Wallpaper channel initialization failed.",
                        Log.getStackTraceString(t)
                    )
                }
            }

            "destroy" -> {
                plugin.destroy()
                // Replies true after destroy returns.
                result.success(true)
            }

            "addBarrage" -> {
                val content = call.argument<String>("content") ?: ""
                plugin.sendBarrage(content, result, app.glass.ModeCallback(content, 1))
            }

            "setAudioTime" -> {
                // Minutes default to 0; int2byte2 supplies the two payload bytes, giving a 7-byte
                // frame.
                val minutes = call.argument<Int>("minutes") ?: 0
                try {
                    app.glass.sdk.GlassSdk.getInstance()
                    app.glass.sdk.EarbudsAudio.getInstance()
                    val audioTimeBytes = CHexConver.int2byte2(minutes)
                    val params = byteArrayOf(
                        0xAA.toByte(),
                        0xF0.toByte(),
                        0xB9.toByte(),
                        audioTimeBytes[0],
                        audioTimeBytes[1],
                        0xBA.toByte(),
                        0x55
                    )
                    app.glass.sdk.EarbudsAudio.sendCustomData(params, null)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "unregisterCallback" -> {
                app.glass.sdk.GlassSdk.getInstance()
                // The custom-command listener is cleared first.
                app.dispatch.CustomCmdParser.getInstance().listener = null
                app.glass.sdk.EarbudsAudio.getInstance()
                // Removal is attempted only when otaEventRegistered is set. The finally block
                // clears the flag and lastCustomData even if removal throws, so a failed removal
                // is not retried on the next call.
                if (plugin.otaEventRegistered) {
                    try {
                        RCSPController.getInstance().removeBTRcspEventCallback(plugin.rcspEventCallback)
                        RCSPController.getInstance().btOperation.unregisterBluetoothCallback(plugin.operationCallback)
                    } catch (e: Throwable) {
                        Log.w("GlassSdkPlugin", "unregisterCustomDataForwarder failed: " + e.message)
                    } finally {
                        plugin.otaEventRegistered = false
                        plugin.lastCustomData = null
                    }
                }
                // The BLE bridge is unregistered whether or not the OTA callbacks were registered.
                plugin.unregisterBleBridge()
                // The fallback event callback is removed only when the flag shows it was added, and the flag is cleared
                // afterwards.
                if (plugin.bridgeCallbackRegistered) {
                    RCSPController.getInstance().removeBTRcspEventCallback(plugin.fallbackRcspEventCallback)
                    plugin.bridgeCallbackRegistered = false
                }
                result.success(true)
            }

            "getWifiVersion" -> {
                try {
                    app.glass.sdk.GlassSdk.getInstance()
                    app.glass.sdk.EarbudsAudio.getInstance()
                    // Same frame layout as getWifiInfo with a different command byte.
                    val params = byteArrayOf(
                        0xAA.toByte(), 0xF0.toByte(), 0xF2.toByte(), 0x01, 0xF3.toByte(), 0x55
                    )
                    app.glass.sdk.EarbudsAudio.sendCustomData(params, null)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "parseBleMessage" -> {
                // Missing data becomes an empty array.
                val rawData = call.argument<ByteArray>("rawData") ?: ByteArray(0)
                // Empty input and an unavailable BLE bridge both answer false without parsing.
                if (rawData.isEmpty()) {
                    result.success(false)
                    return
                }
                if (!plugin.bleBridgeAvailable) {
                    result.success(false)
                    return
                }
                try {
                    app.glass.sdk.GlassController.getInstance()
                    // The default option with scan strategy 3 is used for parsing; the reply is
                    // true only when a message is produced and its isOTA flag is set. Parse
                    // exceptions are logged and answered with false.
                    val item: BleScanMessage? = ParseDataUtil.isFilterBleDevice(
                        BluetoothOption.createDefaultOption().setBleScanStrategy(3),
                        rawData
                    )
                    result.success(item != null && item.isOTA)
                } catch (t: Throwable) {
                    Log.w("GlassSdkPlugin", "parseBleMessage failed: " + t.message)
                    result.success(false)
                }
            }

            "getBarrageList" -> {
                if (!plugin.checkBleAvailable(result)) return

                // canComplete makes sure only one reply is sent: the 15-second timeout and the
                // transfer handler both race to flip it with compareAndSet(false, true), and only
                // the winner replies.
                val canComplete = AtomicBoolean(false)
                val timeoutRunnable = app.glass.TimeoutReporter(canComplete, result, 0)
                // 15000 ms, after which TimeoutReporter runs on plugin.handler if the transfer has
                // not completed.
                plugin.handler.postDelayed(timeoutRunnable, 15000L)

                try {
                    // GallerySaverHandler with mode 10 gets the flag, the plugin, the timeout
                    // runnable and result, so it can cancel the timeout and reply when data
                    // arrives.
                    app.glass.sdk.GlassController.getInstance().startWallpaperTransfer(gallery.saver.GallerySaverHandler(canComplete, plugin, timeoutRunnable, result, 10))
                } catch (e: Throwable) {
                    val message = e.message
                    val handler: Handler = plugin.handler
                    // If the timeout or the handler already claimed the reply, a synchronous
                    // failure is dropped; otherwise the timeout is cancelled and the error posted
                    // to the handler thread.
                    if (!canComplete.compareAndSet(false, true)) return
                    handler.removeCallbacks(timeoutRunnable)
                    handler.post(app.glass.ErrorReporter(result, message, e, 1))
                }
            }

            "getBleVersion" -> {
                // The reply is the version name when RCSP reports a connected device and ""
                // otherwise.
                if (!plugin.checkBleAvailable(result)) return
                try {
                    app.glass.sdk.GlassController.getInstance()
                    result.success(
                        if (RCSPController.getInstance().isDeviceConnected())
                            RCSPController.getInstance().deviceInfo.versionName else ""
                    )
                } catch (e: Exception) {
                    result.error("ERROR", e.message, null)
                }
            }

            "startBleOTA" -> {
                // A blank path is rejected before any OTA state changes.
                val filePath = call.argument<String>("filePath") ?: ""
                if (filePath.isBlank()) {
                    result.error("INVALID_ARGUMENT", "filePath is required", null)
                    return
                }
                try {
                    val otaImpl: BluetoothOTAManager = plugin.getOrCreateOtaManager()
                    // A null device is answered before callbacks are suspended, so no cleanup is
                    // needed on that path.
                    val device: BluetoothDevice? = plugin.resolveConnectedDevice()

                    if (device == null) {
                        result.error("DISCONNECTED", "Bluetooth device is disconnected.", null)
                        return
                    }

                    // The OTA target and the RCSP selection are logged so they can be compared.
                    val ota_addr = device.address
                    val rcsp_using_addr = RCSPController.getInstance().usingDevice?.address
                    val rcsp_list = RCSPController.getInstance().connectedDeviceList?.map { it.address }
                    Log.d(
                        "GlassSdkPlugin",
                        "startBleOTA: device=" + ota_addr +
                            ", rcspUsing=" + rcsp_using_addr +
                            ", connectedList=" + rcsp_list
                    )

                    // Main callbacks are suspended before any OTA setup; every exception after
                    // this point reaches the catch, which resumes them.
                    plugin.suspendMainCallbacksForBleOta()

                    // Priority 0, reconnect enabled, device authentication disabled, no MTU
                    // negotiation with MTU set to 509, and the firmware path from the call.
                    val configure = BluetoothOTAConfigure.createDefault()
                        .setPriority(0)
                        .setUseReconnect(true)
                        .setUseAuthDevice(false)
                        .setNeedChangeMtu(false)
                        .setMtu(509)
                        .setFirmwareFilePath(filePath)

                    otaImpl.configure(configure)
                    // Each callback is registered once and guarded by its flag, so repeated OTA
                    // starts do not add duplicates.
                    if (!plugin.otaRcspCallbackRegistered) {
                        RCSPController.getInstance().addBTRcspEventCallback(plugin.otaRcspEventCallback)
                        plugin.otaRcspCallbackRegistered = true
                    }
                    if (!plugin.otaBluetoothCallbackRegistered) {
                        RCSPController.getInstance().btOperation.registerBluetoothCallback(plugin.otaBluetoothCallback)
                        plugin.otaBluetoothCallbackRegistered = true
                    }

                    // Order: force the OTA target, switch the RCSP using device, report the
                    // connection to the OTA manager with 1, ensure the data processor, then force
                    // the target again.
                    app.glass.GlassSdkPlugin.forceBleOtaTargetDevice(otaImpl, device)
                    RCSPController.getInstance().switchUsingDevice(device)
                    otaImpl.onBtDeviceConnection(device, 1)
                    app.glass.GlassSdkPlugin.ensureBleOtaDataProcessor(otaImpl, device)
                    app.glass.GlassSdkPlugin.forceBleOtaTargetDevice(otaImpl, device)

                    // The resolved target is logged to confirm it matches the chosen device.
                    val targetDev = otaImpl.targetDevice
                    Log.d("GlassSdkPlugin", "startBleOTA: otaTarget=" + targetDev?.address)

                    // The reply true means OTA was started; progress and completion go to
                    // GlassCallbackHandler.
                    otaImpl.startOTA(app.glass.GlassCallbackHandler(plugin))
                    result.success(true)
                } catch (e: Exception) {
                    // Any failure during setup runs resumeMainCallbacksAfterBleOta() before replying, the same cleanup used by
                    // cancelBleOTA.
                    plugin.resumeMainCallbacksAfterBleOta()
                    result.error("ERROR", e.message, null)
                }
            }

            "cancelBleOTA" -> {
                try {
                    // A null OTA manager skips the cancel, but the cleanup still runs.
                    plugin.otaManager?.cancelOTA()
                    plugin.resumeMainCallbacksAfterBleOta()
                    result.success(true)
                } catch (e: Exception) {
                    // Cleanup also runs when cancelOTA throws, before the error is returned.
                    plugin.resumeMainCallbacksAfterBleOta()
                    result.error("ERROR", e.message, null)
                }
            }

            "setKeyFunction" -> {
                // A null or empty list is rejected with INVALID_ARGUMENT; BLE availability is
                // checked only after that.
                val keySettingsData = call.argument<List<*>>("keySettingsData")
                if (keySettingsData != null && !keySettingsData.isEmpty()) {
                    if (!plugin.checkBleAvailable(result)) return
                    try {
                        plugin.registerBleBridge()
                        // Each element is converted by toByte, which keeps the low 8 bits: 300
                        // becomes 44 and 255 becomes -1. A non-number element throws and is
                        // reported as ERROR.
                        val data = ByteArray(keySettingsData.size) { index ->
                            (keySettingsData[index] as Number).toInt().toByte()
                        }
                        app.glass.sdk.GlassController.getInstance().configKeySettings(data)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("ERROR", e.message, null)
                    }
                    return
                }
                result.error("INVALID_ARGUMENT", "keySettingsData is required", null)
            }

            "uploadWallpaper" -> {
                val filePath = call.argument<String>("filePath") ?: ""
                val width = call.argument<Int>("width") ?: 0
                val height = call.argument<Int>("height") ?: 0
                val playTimes = call.argument<Int>("playTimes") ?: 0
                // The path must be non-blank and width and height positive; playTimes may be 0 but
                // not negative.
                if (filePath.isBlank() || width <= 0 || height <= 0 || playTimes < 0) {
                    result.error("INVALID_WALLPAPER", "Wallpaper path and dimensions must be valid.", null)
                    return
                }
                if (!plugin.checkBleAvailable(result)) return

                // canComplete is shared by the upload task and safeResult so that only one of them
                // replies.
                val canComplete = AtomicBoolean(false)
                val endpoint = plugin
                val upload = app.glass.WallpaperUploadTask(filePath, width, height, playTimes, endpoint, canComplete, result)
                // safeResult is called with a message string for each failure below.
                val safeResult = app.speech.ResultHandler(canComplete, endpoint, result, 1)

                // Device and Watch operation are resolved before anything is posted; either one
                // missing ends the call through safeResult.
                val device = endpoint.resolveConnectedDevice()
                if (device == null) {
                    safeResult.invoke("No connected BLE device is available for wallpaper upload.")
                    return
                }

                // The Watch operation is only reachable through a private field of the device manager.
                val watchOp: WatchOpImpl? = if (endpoint.bleBridgeAvailable) {
                    try {
                        // Scans the controller's declared fields for the first whose type is
                        // WatchOpImpl or a subtype, makes it accessible and reads it from the
                        // singleton; any failure is logged and treated as unavailable.
                        val declaredFields = app.glass.sdk.GlassController::class.java.declaredFields
                        val field: Field? = declaredFields.firstOrNull {
                            WatchOpImpl::class.java.isAssignableFrom(it.type)
                        }
                        if (field != null) {
                            field.isAccessible = true
                            field.get(app.glass.sdk.GlassController.getInstance()) as? WatchOpImpl
                        } else {
                            null
                        }
                    } catch (t: Throwable) {
                        Log.e("GlassSdkPlugin", "Unable to access the wallpaper Watch operation", t)
                        null
                    }
                } else {
                    null
                }
                if (watchOp == null) {
                    safeResult.invoke("Wallpaper Watch operation is unavailable.")
                    return
                }

                // elapsedRealtime at the start is passed to the poller.
                val startUptimeMs = SystemClock.elapsedRealtime()
                // taskRef is filled after construction, so the poller can reach its own instance
                // through it; the first run is posted to the plugin handler.
                val taskRef = kotlin.jvm.internal.Ref.ObjectRef<Runnable>()
                val uploadTask = app.glass.WatchReadyPoller(endpoint, watchOp, device, upload, safeResult, startUptimeMs, taskRef)
                taskRef.element = uploadTask
                endpoint.handler.post(uploadTask)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Kind 4 routes to the speech handler and kind 9 to the device handler. Every other kind
     * treats the target as ExternalAudioBridge.
     */
    override fun onMethodCall(call: io.flutter.plugin.common.MethodCall, result: io.flutter.plugin.common.MethodChannel.Result) {
        when (kind) {
            4 -> handleSpeechCall(call, result)
            9 -> handleDeviceCall(call, result)
            else -> {
                val plugin = target as ExternalAudioBridge
                // Each branch wraps its SDK calls in try and turns an Exception into an error with
                // a code specific to that branch.
                when (call.method) {
                    "resumeSimultaneousInterpretation" -> {
                        try {
                            result.success(TalreTecSdk.resumeSimultaneousInterpretation())
                        } catch (e: Exception) {
                            result.error("RESUME_SIMULTANEOUS_FAILED", e.message, null)
                        }
                    }
                    "getCurrentAiSession" -> {
                        // With no stored session the reply is null; otherwise a map with the two
                        // ids.
                        val session = plugin.session
                        if (session == null) {
                            result.success(null)
                            return
                        }
                        result.success(
                            mapOf(
                                "sessionId" to session.sessionId,
                                "eventId" to session.eventId
                            )
                        )
                    }
                    "queryMeetingSummary" -> {
                        val text = call.argument<String>("text") ?: ""
                        // The language defaults to "zh-CN"; ProxyAdapter with mode 4 gets result
                        // and replies from the summary callback.
                        val language = call.argument<String>("language") ?: "zh-CN"
                        try {
                            TalreTecSdk.queryMeetingSummary2(text, language, ProxyAdapter(4, result))
                        } catch (e: Exception) {
                            result.error("QUERY_MEETING_SUMMARY_EXCEPTION", e.message, null)
                        }
                    }
                    "startSpeech" -> {
                        try {
                            TalreTecSdk.startSpeech2()
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("START_SPEECH_FAILED", e.message, null)
                        }
                    }
                    "sendSpeechAudio" -> {
                        val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                        val isFinish = call.argument<Boolean>("isFinish") ?: false
                        try {
                            // Checked in order: suppression answers false; with no created session
                            // the audio is dropped and false returned; an uninitialised SDK
                            // notifies the error callback while still replying true; otherwise the
                            // audio is sent.
                            if (plugin.aiChatSuppressed) {
                                result.success(false)
                                return
                            }
                            if (!EApiCore.get().sessionIsCreated()) {
                                if (!isFinish) {
                                    // A chat is started only for non-final chunks, with default
                                    // language and voice, autoplay off and "sendSpeechAudio" as
                                    // origin; the chunk itself is not sent.
                                    plugin.startAiChat("zh-CN", "zh-CN-XiaoxiaoMultilingualNeural", false, "sendSpeechAudio")
                                }
                                result.success(false)
                                return
                            }
                            if (!TalreTecSdk.isInitialized()) {
                                TalreTecSdk.aiCallback?.notifyError(-1, "sendSpeechAudio failed: sdk is not initialized")
                            } else {
                                EApiCore.get().sendSpeechAudioData(bytes, isFinish)
                            }
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("SEND_SPEECH_AUDIO_FAILED", e.message, null)
                        }
                    }
                    "stopSimultaneousInterpretation" -> {
                        try {
                            // Local playback is stopped before the interpretation is stopped.
                            plugin.stopPlayback()
                            TalreTecSdk.stopSimultaneousInterpretation(true)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("STOP_SIMULTANEOUS_FAILED", e.message, null)
                        }
                    }
                    "stopAudioTrack" -> {
                        plugin.stopPlayback()
                        result.success(true)
                    }
                    "stopExternalPcmRecorder" -> {
                        try {
                            // Called with false, the same argument release uses.
                            plugin.stopExternalRecording(false)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("STOP_EXTERNAL_RECORDER_FAILED", e.message, null)
                        }
                    }
                    "startSimultaneousInterpretation" -> {
                        // Defaults when absent: zh-CN to en-US, autoplay and file saving on, 16000
                        // Hz, 1280-byte packets every 40 ms, audio source 1, Bluetooth output
                        // preferred, internal recorder used; outputPcmPath may stay null.
                        val fromLanguage = call.argument<String>("fromLanguage") ?: "zh-CN"
                        val toLanguage = call.argument<String>("toLanguage") ?: "en-US"
                        val autoPlayTranslatedAudio = call.argument<Boolean>("autoPlayTranslatedAudio") ?: true
                        val saveTranslatedAudioToFile = call.argument<Boolean>("saveTranslatedAudioToFile") ?: true
                        val outputPcmPath = call.argument<String>("outputPcmPath")
                        val sampleRate = call.argument<Int>("sampleRate") ?: 16000
                        val packetSizeBytes = call.argument<Int>("packetSizeBytes") ?: 1280
                        val packetIntervalMs = call.argument<Int>("packetIntervalMs") ?: 40
                        val audioSource = call.argument<Int>("audioSource") ?: 1
                        val preferBluetoothOutput = call.argument<Boolean>("preferBluetoothOutput") ?: true
                        val useInternalAudioRecord = call.argument<Boolean>("useInternalAudioRecord") ?: true
                        // Only the language pair is validated; numeric values are passed as given.
                        if (!fromLanguage.isBlank() && !toLanguage.isBlank()) {
                            try {
                                // The autoplay flag is stored on the plugin rather than in the
                                // config, and current playback is stopped before starting.
                                plugin.playSimultaneousAudio = autoPlayTranslatedAudio
                                plugin.stopPlayback()
                                // InterpretationConfig takes its values positionally in this
                                // order.
                                val options = InterpretationConfig(
                                    fromLanguage,
                                    toLanguage,
                                    saveTranslatedAudioToFile,
                                    outputPcmPath,
                                    sampleRate,
                                    packetSizeBytes,
                                    packetIntervalMs,
                                    audioSource,
                                    preferBluetoothOutput,
                                    useInternalAudioRecord
                                )
                                // The reply is whatever startSimultaneousInterpretation returns.
                                result.success(TalreTecSdk.startSimultaneousInterpretation(options, plugin.interpretationCallback))
                            } catch (e: Exception) {
                                result.error("START_SIMULTANEOUS_FAILED", e.message, null)
                            }
                            return
                        }
                        result.error("INVALID_ARGUMENT", "fromLanguage and toLanguage are required", null)
                    }
                    "setAiSession" -> {
                        val sessionId = call.argument<String>("sessionId") ?: ""
                        val eventId = call.argument<String>("eventId") ?: ""
                        // Both ids must be non-blank; otherwise INVALID_ARGUMENT and nothing is
                        // changed.
                        if (!sessionId.isBlank() && !eventId.isBlank()) {
                            try {
                                // Session takes eventId first, while SessionRef takes sessionId first;
                                // the argument order differs between the two.
                                TalreTecSdk.session = Session(eventId, sessionId)
                                TalreTecSdk.aiCallback?.notifySessionChanged(SessionRef(sessionId, eventId))
                                // Three places are updated in order: the SDK session, the callback
                                // notification, then the plugin's copy, which getCurrentAiSession
                                // reads.
                                plugin.session = SessionRef(sessionId, eventId)
                                result.success(true)
                            } catch (e: Exception) {
                                result.error("SET_AI_SESSION_FAILED", e.message, null)
                            }
                            return
                        }
                        result.error("INVALID_ARGUMENT", "sessionId and eventId are required", null)
                    }
                    "startExternalPcmRecorder" -> {
                        val sampleRate = call.argument<Int>("sampleRate") ?: 16000
                        val packetSizeBytes = call.argument<Int>("packetSizeBytes") ?: 1280
                        val audioSource = call.argument<Int>("audioSource") ?: 1
                        try {
                            // The pending-resume flag is cleared before the recorder starts.
                            plugin.resumeRecorderPending = false
                            plugin.startExternalRecording(sampleRate, packetSizeBytes, audioSource)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("START_EXTERNAL_RECORDER_FAILED", e.message, null)
                        }
                    }
                    "stopAiSession" -> {
                        // force defaults to false.
                        val force = call.argument<Boolean>("force") ?: false
                        try {
                            if (!force) {
                                // visualQaProtectedUntil is a wall-clock time in epoch milliseconds. While it lies in
                                // the future, non-forced stops are refused with false.
                                val protectedUntil = plugin.visualQaProtectedUntil
                                // 0 means no protection. Example: protectedUntil set to now + 5000
                                // refuses stops for five seconds; once it has passed it is reset
                                // to 0 and the stop proceeds. A forced stop skips the check and
                                // leaves the value untouched.
                                if (protectedUntil > 0L) {
                                    if (System.currentTimeMillis() < protectedUntil) {
                                        Log.d(
                                            "PrilaZaSdkPlugin",
                                            "Ignore stopAiSession during visual QA protection window"
                                        )
                                        result.success(false)
                                        return
                                    }
                                    plugin.visualQaProtectedUntil = 0L
                                }
                            }
                            plugin.stopAiSession()
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("STOP_AI_SESSION_FAILED", e.message, null)
                        }
                    }
                    "initialize" -> {
                        val macAddress = call.argument<String>("macAddress") ?: ""
                        val channel = call.argument<String>("channel") ?: ""
                        val enableSdkLog = call.argument<Boolean>("enableSdkLog") ?: false
                        val context: Context = plugin.context
                        // macAddress is validated before channel, and the first blank one sends
                        // its error.
                        if (macAddress.isBlank()) {
                            result.error("INVALID_ARGUMENT", "macAddress is required", null)
                            return
                        }
                        if (channel.isBlank()) {
                            result.error("INVALID_ARGUMENT", "channel is required", null)
                            return
                        }
                        try {
                            Log.i(
                                "PrilaZaSdkPlugin",
                                "initialize start: package=" + context.packageName + ", macAddress=" + macAddress +
                                    ", channel=" + channel + ", enableSdkLog=" + enableSdkLog
                            )
                            // The application context is passed rather than the plugin's context,
                            // and SimultaneousCallback wraps the plugin to receive SDK events.
                            val applicationContext = context.applicationContext
                            TalreTecSdk.initialize(applicationContext, SdkInitConfig(macAddress, channel, enableSdkLog), SimultaneousCallback(plugin))
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("INITIALIZE_FAILED", e.message, null)
                        }
                    }
                    "sendVisualQuestion" -> {
                        val imagePath = call.argument<String>("imagePath") ?: ""
                        val prompt = call.argument<String>("prompt") ?: ""
                        try {
                            // beginCapture runs before sending; empty prompt and path are not
                            // checked here.
                            plugin.beginCapture("method")
                            TalreTecSdk.sendVisualQuestion(ImagePrompt(prompt, imagePath))
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("SEND_VISUAL_QUESTION_FAILED", e.message, null)
                        }
                    }
                    "release" -> {
                        try {
                            // Order: stop playback, stop the external recorder, release the SDK,
                            // then clear the stored session; a throw at any step skips the rest
                            // and is reported as RELEASE_FAILED.
                            plugin.stopPlayback()
                            plugin.stopExternalRecording(false)
                            TalreTecSdk.release()
                            plugin.session = null
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("RELEASE_FAILED", e.message, null)
                        }
                    }
                    "createAiSession" -> {
                        val language = call.argument<String>("language") ?: "zh-CN"
                        // Defaults match those used by sendSpeechAudio, except autoplay defaults
                        // to true here.
                        val voice = call.argument<String>("voice") ?: "zh-CN-XiaoxiaoMultilingualNeural"
                        val autoPlayAudio = call.argument<Boolean>("autoPlayAudio") ?: true
                        try {
                            plugin.startAiChat(language, voice, autoPlayAudio, "method")
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("CREATE_AI_SESSION_FAILED", e.message, null)
                        }
                    }
                    "setAiChatSuppressed" -> {
                        val suppressed = call.argument<Boolean>("suppressed") ?: false
                        try {
                            // Suppressing also stops the current session; lifting it does not
                            // start one, and sendSpeechAudio answers false while the flag is set.
                            plugin.aiChatSuppressed = suppressed
                            if (suppressed) {
                                plugin.stopAiSession()
                            }
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("SET_AI_CHAT_SUPPRESSED_FAILED", e.message, null)
                        }
                    }
                    "setSimultaneousPlaybackEnabled" -> {
                        // Enabled defaults to true; disabling also stops current playback,
                        // enabling only sets the flag.
                        val enabled = call.argument<Boolean>("enabled") ?: true
                        plugin.playSimultaneousAudio = enabled
                        if (!enabled) {
                            plugin.stopPlayback()
                        }
                        result.success(true)
                    }
                    "sendTextMessage" -> {
                        val text = call.argument<String>("text") ?: ""
                        if (text.isBlank()) {
                            result.error("INVALID_ARGUMENT", "text is required", null)
                            return
                        }
                        try {
                            // Session and callback are read once. The reply true means the
                            // coroutine was launched on requestScope, not that the message was
                            // delivered.
                            val session = TalreTecSdk.session
                            val listener = TalreTecSdk.aiCallback
                            val sent: Boolean
                            if (session != null && listener != null) {
                                TalreTecSdk.requestScope.launch { sendTextMessageCoroutine(session, text, listener) }
                                sent = true
                            } else {
                                // With no callback installed, no error notification is sent and
                                // the reply is false.
                                listener?.notifyError(-1, "sendTextMessage failed: session is not ready")
                                sent = false
                            }
                            result.success(sent)
                        } catch (e: Exception) {
                            result.error("SEND_TEXT_MESSAGE_FAILED", e.message, null)
                        }
                    }
                    "pauseSimultaneousInterpretation" -> {
                        try {
                            plugin.stopPlayback()
                            result.success(TalreTecSdk.pauseSimultaneousInterpretation())
                        } catch (e: Exception) {
                            result.error("PAUSE_SIMULTANEOUS_FAILED", e.message, null)
                        }
                    }
                    "writeSimultaneousInterpretationAudio" -> {
                        val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                        val isFinish = call.argument<Boolean>("isFinish") ?: false
                        try {
                            // Audio is written only when the SDK is initialised, a task runs and its id is non-empty.
                            // Each failed condition yields false rather than an error.
                            val written = if (TalreTecSdk.isInitialized() && TalreTecSdk.interpretationRunning && TalreTecSdk.taskId.length != 0) {
                                val options = TalreTecSdk.interpretationConfig
                                if (options != null) {
                                    // When useAudioRecord is set, the internal recorder supplies audio, so
                                    // externally written bytes are ignored and reported as not
                                    // written.
                                    if (!options.useAudioRecord) {
                                        // When the internal recorder is off, the reply is
                                        // writeSimultaneousAudio's own result.
                                        TalreTecSdk.writeSimultaneousAudio(bytes, isFinish, TalreTecSdk.taskId)
                                    } else {
                                        Log.w(
                                            "PrilaZaSdk",
                                            "writeSimultaneousInterpretationAudio ignored: internal AudioRecord is enabled"
                                        )
                                        false
                                    }
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                            result.success(written)
                        } catch (e: Exception) {
                            result.error("WRITE_SIMULTANEOUS_AUDIO_FAILED", e.message, null)
                        }
                    }
                    "setLocationSnapshot" -> {
                        val latitude = call.argument<Double>("latitude")
                        val longitude = call.argument<Double>("longitude")
                        // Latitude and longitude are required; accuracy is optional and converted
                        // to Float, and a missing address is stored as "".
                        if (latitude != null && longitude != null) {
                            plugin.latitude = latitude
                            plugin.longitude = longitude
                            val accuracy = call.argument<Double>("accuracy")
                            plugin.accuracy = accuracy?.toFloat()
                            plugin.address = call.argument<String>("address") ?: ""
                            // The capture time is the moment this call arrives, not a value
                            // supplied by the caller.
                            plugin.capturedAt = System.currentTimeMillis()
                            // Preferences file "little_fan_location" opened with mode 0,
                            // MODE_PRIVATE.
                            val editor: SharedPreferences.Editor =
                                plugin.context.getSharedPreferences("little_fan_location", 0).edit()
                            // SharedPreferences cannot store doubles, so coordinates are stored as
                            // raw bits in longs and must be read back with Double.fromBits; a null
                            // accuracy is stored as NaN. apply writes asynchronously and does not
                            // report failures.
                            editor
                                .putLong("latitude", (plugin.latitude ?: 0.0).toRawBits())
                                .putLong("longitude", (plugin.longitude ?: 0.0).toRawBits())
                                .putFloat("accuracy", plugin.accuracy ?: Float.NaN)
                                .putString("address", plugin.address)
                                .putLong("capturedAt", plugin.capturedAt ?: 0L)
                                .apply()
                            Log.d(
                                "PrilaZaSdkPlugin",
                                "setLocationSnapshot: latitude=" + latitude + ", longitude=" + longitude +
                                    ", accuracy=" + plugin.accuracy + ", address=" + plugin.address
                            )
                            result.success(true)
                            return
                        }
                        result.error("INVALID_ARGUMENT", "latitude and longitude are required", null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Returns true when the view is an instance of any class in the target array; an empty array
     * gives false.
     */
    override fun run(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val hideList = target as Array<Class<*>>
        for (clazz in hideList) {
            if (clazz.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun accept(arg: Any) {
        when (kind) {
            // Kind 6 collects items; every other kind adds the item to the list builder target.
            6 -> {
                // Converts a CuesWithTiming into SubtitleExtractor's private Sample through
                // reflection, appends it to the extractor's samples list, and writes it to output
                // only when seekTimeUs is unset or the cue starts at or after it.
                val b = target as androidx.media3.extractor.text.SubtitleExtractor
                val dtd_data = arg as androidx.media3.extractor.text.CuesWithTiming
                val sampleClass = Class.forName("androidx.media3.extractor.text.SubtitleExtractor\$Sample")
                // The Sample constructor takes the cue start time and the bytes from
                // CueEncoder.encode(cues, durationUs).
                val processed_dtd = sampleClass
                    .getDeclaredConstructor(Long::class.javaPrimitiveType, ByteArray::class.java)
                    .apply { isAccessible = true }
                    .newInstance(
                        dtd_data.startTimeUs,
                        androidx.media3.extractor.text.CueEncoder().encode(dtd_data.cues, dtd_data.durationUs)
                    )
                @Suppress("UNCHECKED_CAST")
                (b.libraryField("samples").get(b) as MutableList<Any>).add(processed_dtd)
                // Example: with seekTimeUs 5000000, a cue starting at 4000000 is only stored,
                // while one at 6000000 is stored and written.
                val startTimeUs = b.libraryField("seekTimeUs").getLong(b)
                // Long.MIN_VALUE + 1 marks an unset start time.
                if (startTimeUs == -9223372036854775807L || dtd_data.startTimeUs >= startTimeUs) {
                    // writeToOutput is looked up and made accessible on every call.
                    b.javaClass.getDeclaredMethod("writeToOutput", sampleClass)
                        .apply { isAccessible = true }
                        .invoke(b, processed_dtd)
                }
            }
            else -> @Suppress("UNCHECKED_CAST") (target as com.google.common.collect.ImmutableList.Builder<Any?>)
                .add(arg as androidx.media3.extractor.text.CuesWithTiming?)
        }
    }

    override fun apply(arg: Any?): Any? {
        // The cast fails with ClassCastException for any other target; arg is returned unchanged
        // as an ExoTrackSelection.
        target as androidx.media3.exoplayer.trackselection.DefaultTrackSelector
        return arg as androidx.media3.exoplayer.trackselection.ExoTrackSelection?
    }

    /**
     * The decoder score MediaCodecUtil sorts by (its ScoreProvider, which the served artifact keeps
     * private, so this is not declared as one).
     */
    fun getScore(obj: Any?): Int {
        // Example: for a format with sampleMimeType "video/avc", a codec whose mimeType is
        // "video/avc" and supports the format scores 1; a codec with a different MIME type that is
        // not the alternative scores 0 without the support check.
        val parent = target as androidx.media3.common.Format
        val layoutParams = obj as androidx.media3.exoplayer.mediacodec.MediaCodecInfo
        val viewStartPosition = layoutParams.mimeType
        // Returns 1 only when the MIME type matches the format's or its alternative and
        // isFormatFunctionallySupported(parent) holds; otherwise 0.
        if (viewStartPosition != parent.sampleMimeType &&
            viewStartPosition != androidx.media3.exoplayer.mediacodec.MediaCodecUtil.getAlternativeCodecMimeType(parent)
        ) {
            return 0
        }
        return if (layoutParams.isFormatFunctionallySupported(parent)) 1 else 0
    }

    /**
     * Both kinds decode replies the same way and differ only in the channel named in the
     * channel-error message. Example: ["code", "msg", null] becomes a failure carrying
     * CachedAudio("code", "msg", null), while [] or [null] becomes success.
     */
    override fun reply(arg: Any?) {
        when (kind) {
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val listener = target as (Result<Unit>) -> Unit
                // A list reply of more than one element carries code, message and details; a
                // shorter list is success. A reply that is not a list is reported as channel-error.
                if (arg is List<*>) {
                    if (arg.size > 1) {
                        val error = arg[0] as String
                        val message = arg[1] as String
                        val stacktrace = arg[2] as String?
                        listener(Result.failure(CachedAudio(error, message, stacktrace)))
                    } else {
                        listener(Result.success(Unit))
                    }
                } else {
                    // A reply that is not a list, such as null, is reported as channel-error with
                    // an empty details string.
                    listener(
                        Result.failure(
                            CachedAudio(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            else -> {
                // Same decoding as kind 1, with the X509Certificate channel in the channel-error
                // message.
                @Suppress("UNCHECKED_CAST")
                val listener = target as (Result<Unit>) -> Unit
                if (arg is List<*>) {
                    if (arg.size > 1) {
                        val error = arg[0] as String
                        val message = arg[1] as String
                        val stacktrace = arg[2] as String?
                        listener(Result.failure(CachedAudio(error, message, stacktrace)))
                    } else {
                        listener(Result.success(Unit))
                    }
                } else {
                    listener(
                        Result.failure(
                            CachedAudio(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Header and payload go onto two separate queues in the same order, so processQueues can pair
     * them by position. A null or empty payload drops the whole pair, header included.
     */
    fun enqueueData(header: ByteArray?, payload: ByteArray?) {
        val parser = target as app.dispatch.CustomCmdParser
        if (payload != null && payload.size != 0) {
            // Both halves are logged as hex before queuing.
            Log.d("原始数据", "开始解析 - " + app.glass.sdk.HexUtil.toHexString(header) + "," + app.glass.sdk.HexUtil.toHexString(payload))
            parser.leftQueue.offer(header)
            parser.rightQueue.offer(payload)
            // Parsing is started only while running is false.
            if (!parser.running) {
                parser.processQueues()
            }
        }
    }

    /**
     * Supplier returning the target as a RenderersFactory, or null when the target is null.
     */
    override fun get(): Any? {
        return target as androidx.media3.exoplayer.RenderersFactory?
    }

    /**
     * Each kind delivers one player or metrics event to the listener: 17 to 21 call
     * Player.Listener methods, 22 to 25 update private fields of MediaMetricsListener through
     * reflection.
     */
    override fun invoke(listener: Any) {
        when (kind) {
            17 -> {
                val value = target as androidx.media3.common.MediaMetadata
                (listener as androidx.media3.common.Player.Listener).onMediaMetadataChanged(value)
            }
            18 -> {
                val value = target as androidx.media3.common.DeviceInfo
                (listener as androidx.media3.common.Player.Listener).onDeviceInfoChanged(value)
            }
            19 -> {
                val value = target as androidx.media3.common.text.CueGroup
                (listener as androidx.media3.common.Player.Listener).onCues(value)
            }
            20 -> {
                // The target is ExoPlayerImpl's component listener; its outer player holds the
                // metadata.
                val player = target!!.libraryField("this\$0").get(target)!!
                (listener as androidx.media3.common.Player.Listener)
                    .onMediaMetadataChanged(player.libraryField("mediaMetadata").get(player) as androidx.media3.common.MediaMetadata)
            }
            21 -> {
                val value = target as androidx.media3.common.Metadata
                (listener as androidx.media3.common.Player.Listener).onMetadata(value)
            }
            22 -> {
                val value = target as androidx.media3.exoplayer.DecoderCounters
                val counters = listener as androidx.media3.exoplayer.analytics.MediaMetricsListener
                // Example: droppedFrames 3 with a droppedBufferCount of 2 becomes 5; playedFrames
                // grows by renderedOutputBufferCount the same way.
                val droppedFrames = counters.libraryField("droppedFrames")
                droppedFrames.setInt(counters, droppedFrames.getInt(counters) + value.droppedBufferCount)
                val playedFrames = counters.libraryField("playedFrames")
                playedFrames.setInt(counters, playedFrames.getInt(counters) + value.renderedOutputBufferCount)
            }
            23 -> {
                val value = target as androidx.media3.common.PlaybackException?
                val counters = listener as androidx.media3.exoplayer.analytics.MediaMetricsListener
                // A null target clears the pending error.
                counters.libraryField("pendingPlayerError").set(counters, value)
            }
            24 -> {
                // Kind 24 only checks the listener's type and changes nothing.
                listener as androidx.media3.exoplayer.analytics.MediaMetricsListener
            }
            else -> {
                val value = target as androidx.media3.exoplayer.source.MediaLoadData?
                val counters = listener as androidx.media3.exoplayer.analytics.MediaMetricsListener
                // Kind 25 and every kind not listed above write the load's dataType into
                // ioErrorType.
                counters.libraryField("ioErrorType").setInt(counters, value!!.dataType)
            }
        }
    }

    override fun onCallback(obj: Any?) {
        // Forwards the target GATT and the listener passed in to BleEventCbManager.u.
        BleEventCbManager.u(target as BluetoothGatt?, obj as OnBtBleListener?)
    }

    override fun onHandle(obj: Any?) {
        // Forwards the target error and the listener passed in to BtEventCallbackHelper.l.
        BtEventCallbackHelper.l(target as BaseError?, obj as IBluetoothCallback?)
    }

    override fun onResult(obj: Any?) {
        // Forwards the target callback and the result bytes to FatFsWatch.a.
        FatFsWatch.a(target as OnWatchOpCallback<*>?, obj as ByteArray?)
    }

    /**
     * The first message element is the instance id as a Long; a new DownloadListenerAdapter for
     * the api is registered under that id. The reply is [null] on success or a three-element error
     * list.
     */
    override fun onMessage(message: Any?, reply: io.flutter.plugin.common.BasicMessageChannel.Reply<Any?>) {
        val api = target as WebViewBridge
        @Suppress("UNCHECKED_CAST")
        val args = message as List<Any?>
        val identifier = args[0] as Long
        val wrapped: List<Any?> = try {
            (api.pigeonRegistrar.instanceManager as InstanceManager)
                .addDartCreatedInstance(identifier, DownloadListenerAdapter(api))
            listOf(null)
        } catch (e: Throwable) {
            // CachedAudio errors pass their own code, message and details. Any other Throwable is
            // reported by class name, text, cause and stack trace.
            if (e is CachedAudio) {
                listOf(e.code, e.errorMessage, e.details)
            } else {
                listOf(
                    e.javaClass.simpleName,
                    e.toString(),
                    "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                )
            }
        }
        reply.reply(wrapped)
    }

    override fun sendAuthDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        // Delegates to the target RCSP operation and returns its send result.
        return (target as RcspOpImpl).sendDataToDevice(device, data)
    }
}
