/*
 * Runs one voice-translate session at a time for a Flutter channel. configure reads a parameter
 * map, tears down any previous session, sets echo cancellation on the playback controller and
 * starts an SDK session whose callback reports back through sendSessionEvent. Each configure
 * advances sessionId, and events are posted only while the id they carry is current, so late
 * callbacks from a replaced session are dropped. Audio work is queued on a single-thread executor.
 * Methods taking a MethodChannel.Result either answer it directly or hand it to the queued task.
 */
package app.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ai.obdanix.live.VoiceTranslateConfig;
import ai.obdanix.live.VoiceTranslateSession;
import ai.obdanix.protocol.LanguageCode;
import app.endpoint.ObtuneSdk;

public final class VoiceTranslateController {

    private static final String TAG = "VoiceTranslateController";

    public VoiceTranslateController(Context context, EventDispatcher eventSink, ObtuneAudioController playback, NativeHostAudio audioStream) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.eventSink = eventSink;
        this.playback = playback;
        this.audioStream = audioStream;
        this.channelName = "voiceTranslate";
        this.defaultOwner = "language_module-voice-translate";
        this.recognitionState = new AsrDebugRecorder(context);
        // A single worker thread, so queued audio tasks run in submit order and never overlap.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.playedSegmentIds = new LinkedHashSet<>();
    }

    /**
     * Builds the per-segment output stream key: session 3 and segment "s1" give
     * "voiceTranslate:3:s1:output". resetSession stops every stream under the "voiceTranslate:"
     * prefix, which covers all of these keys.
     */
    public static final String outputKey(VoiceTranslateController controller, long sessionId, String segmentId) {
        String channelName = controller.channelName;
        return new StringBuilder().append(channelName).append(":").append(sessionId).append(":").append(segmentId).append(":output").toString();
    }

    /**
     * Returns the trimmed string, or defaultValue when the value is missing, not a String, or
     * blank. For example, "  en-US " gives "en-US", while "   " gives the default.
     */
    public static String getStringOrDefault(Map map, String key, String defaultValue) {
        Object value = map.get(key);
        String value2 = value instanceof String ? (String) value : null;
        String trimmed = value2 != null ? kotlin.text.StringsKt.trim((CharSequence) value2).toString() : null;
        String trimmed2 = trimmed;
        if (trimmed2 == null || kotlin.text.StringsKt.isBlank(trimmed2)) {
            trimmed2 = null;
        }
        return trimmed2 == null ? defaultValue : trimmed2;
    }
    /**
     * Only a real Boolean counts; a string such as "true" falls back to defaultValue.
     */
    public static boolean getBoolean(Map map, String key, boolean defaultValue) {
        Object value = map.get(key);
        Boolean matched = value instanceof Boolean ? (Boolean) value : null;
        return matched == null ? defaultValue : matched.booleanValue();
    }
    /**
     * Accepts any Number, so an Integer 1 yields 1.0f; anything else gives defaultValue.
     */
    public static float getFloat(Map map, String key, float defaultValue) {
        Object value = map.get(key);
        Number matched = value instanceof Number ? (Number) value : null;
        return matched == null ? defaultValue : matched.floatValue();
    }
    /**
     * Same trimming rules as getStringOrDefault, but the fallback is null; note that the key comes
     * before the map here.
     */
    public static String getTrimmedString(String key, Map map) {
        Object value = map.get(key);
        String value2 = value instanceof String ? (String) value : null;
        if (value2 != null) {
            String trimmed = kotlin.text.StringsKt.trim((CharSequence) value2).toString();
            if (trimmed != null && !kotlin.text.StringsKt.isBlank(trimmed)) {
                return trimmed;
            }
        }
        return null;
    }
    /**
     * Events for an id that is no longer current are dropped without notice. The owner is added as
     * sessionOwner and replaces any entry of that name already in fields.
     */
    public final void sendSessionEvent(long sessionId, String owner, String eventType, Map fields) {
        if (!this.isCurrentSession(sessionId)) {
            return;
        }
        Map withOwner = kotlin.collections.MapsKt.plus(fields, new kotlin.Pair("sessionOwner", owner));
        this.eventSink.postEvent(withOwner, this.channelName, eventType);
    }
    public static void sendEmptyEvent(VoiceTranslateController controller, long sessionId, String owner, String eventType) {
        controller.sendSessionEvent(sessionId, owner, eventType, kotlin.collections.MapsKt.emptyMap());
    }
    public final boolean isCurrentSession(long sessionId) {
        return sessionId == this.sessionId;
    }
    /**
     * On a missing or closed session, the error has already been sent on result and null is
     * returned, so callers must return without answering result again.
     */
    public final VoiceTranslateSession requireSession(io.flutter.plugin.common.MethodChannel.Result result) {
        VoiceTranslateSession current = this.session;
        if (current != null && !current.isClosed()) {
            return current;
        }
        result.error("OBTUNE_NO_VOICE_TRANSLATE_SESSION", "Voice Translate \u4f1a\u8bdd\u5c1a\u672a\u521b\u5efa", null);
        return null;
    }
    public final boolean isSessionOwner(String owner) {
        VoiceTranslateSession voiceTranslateSession = this.session;
        return voiceTranslateSession != null && !voiceTranslateSession.isClosed() && kotlin.jvm.internal.Intrinsics.areEqual(this.sessionOwner, owner);
    }

    /**
     * Only the flag is stored. configure derives hardwareReferenceEnabled and ducking from it, so
     * those follow the new value only from the next configure. The session callback, by contrast,
     * reads hardwareOutput on every audio event. followSystemRoute is only logged.
     */
    public final void setHardwareAudioOutput(boolean enabled, boolean followSystemRoute) {
        this.hardwareOutput = enabled;
        ObtuneAudioController.logRouteIgnored(followSystemRoute);
        Log.i(TAG, "setHardwareAudioOutput=" + enabled + " followSystem=" + followSystemRoute);
    }

    /**
     * Tears down the current session without advancing sessionId; configure advances it before
     * calling this. Steps run in this order: stop microphone input, stop all output streams of
     * this channel, close the debug record, reset the far-end timeline, close the SDK session,
     * clear the per-session flags, then turn echo cancellation off on the playback controller.
     */
    public final void resetSession() {
        NativeHostAudio nativeHostAudio = this.audioStream;
        ObtuneAudioController play = this.playback;
        String channelName = this.channelName;
        String outputKey = this.inputId;
        if (outputKey != null) {
            nativeHostAudio.stopInput(outputKey);
        }
        this.inputId = null;
        nativeHostAudio.stopStreamsWithPrefix(channelName.concat(":"));
        AsrDebugRecorder asrDebugRecorder = this.recognitionState;
        // Locked because the session callback also updates the recorder under this monitor.
        synchronized (asrDebugRecorder) {
            asrDebugRecorder.finishRecord("session_closed", true);
            asrDebugRecorder.enabled = false;
        }
        play.resetFarTimeline("stop:".concat(channelName));
        VoiceTranslateSession close = this.session;
        if (close != null) {
            close.close();
        }
        this.session = null;
        this.sessionOwner = null;
        this.ttsEnabled = false;
        this.aecEnabled = false;
        this.hardwareReferenceEnabled = false;
        play = this.playback;
        play.aecEnabled = false;
        // Disabling passes the same gain, latency, gate and ducking values that configure uses as
        // defaults.
        play.executor.execute(new AecStartTask(false, play, 0.18F, 140, false, -45.0F, true));
        this.playedSegmentIds.clear();
    }
    /**
     * chunkIndex, totalBytes, chunkCount and elapsedMs are zeroed by configure for each new
     * session.
     */
    public int chunkIndex;
    public long totalBytes;
    public int chunkCount;
    /**
     * If the hardware reference path is off, or the buffer is empty, the call is answered at once
     * with null. Otherwise AecFarEndTask takes the captured values and result and runs on the
     * executor.
     */
    public final void enqueueAudio(byte[] bytes, int capturedOfferedChunk, int startedPlaybackClock, Long capturedSessionId, Long jsDeviceId, boolean useJsOrForLatency, Integer capturedProcessor, io.flutter.plugin.common.MethodChannel.Result result) {
        if (!this.hardwareReferenceEnabled || bytes.length == 0) {
            result.success(null);
            return;
        }
        this.executor.execute(new AecFarEndTask(useJsOrForLatency, capturedSessionId, capturedProcessor, jsDeviceId, this, capturedOfferedChunk, startedPlaybackClock, bytes, result));
    }
    public long elapsedMs;
    public boolean hardwareOutput;
    public String sessionOwner;

    public final EventDispatcher eventSink;
    public final ObtuneAudioController playback;
    public final NativeHostAudio audioStream;
    public final String channelName;
    public final String defaultOwner;
    public final AsrDebugRecorder recognitionState;
    public final Handler mainHandler;
    public boolean ttsEnabled;
    public boolean aecEnabled;
    public boolean hardwareReferenceEnabled;
    public VoiceTranslateSession session;
    public long sessionId;
    public final LinkedHashSet playedSegmentIds;
    public String inputId;
    /**
     * Parameters that are missing or of the wrong type fall back to defaults, for example source
     * "zh-CN" and target "en-US".
     */
    public final void configure(ObtuneSdk sdk, Map params) {
        String owner = this.defaultOwner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sdk, "sdk");
        String sourceLanguage = VoiceTranslateController.getStringOrDefault(params, "sourceLanguage", "zh-CN");
        String targetLanguage = VoiceTranslateController.getStringOrDefault(params, "targetLanguage", "en-US");
        String ttsVoice = VoiceTranslateController.getStringOrDefault(params, "ttsVoice", "auto");
        String ttsVoiceId = VoiceTranslateController.getTrimmedString("ttsVoiceId", params);
        String ttsSpeaker = VoiceTranslateController.getTrimmedString("ttsSpeaker", params);
        String sessionOwner = VoiceTranslateController.getTrimmedString("sessionOwner", params);
        String resolvedSessionOwner = sessionOwner == null ? owner : sessionOwner;
        // The id is advanced before resetSession, so every callback bound to the old session now
        // carries a stale id and is filtered out; the new callback captures thisSessionId.
        long thisSessionId = this.sessionId += 1L;
        this.resetSession();
        this.recognitionState.configure(sourceLanguage, owner, VoiceTranslateController.getBoolean(params, "captureRecognitionDebugAudio", false), VoiceTranslateController.getBoolean(params, "aggregateRecognitionDebugRecording", false));
        this.playedSegmentIds.clear();
        this.ttsEnabled = VoiceTranslateController.getBoolean(params, "ttsEnabled", false);
        boolean aecRequested = VoiceTranslateController.getBoolean(params, "recordingEchoCancellationEnabled", false);
        // Local echo cancellation needs a request and no host bridge; the hardware reference path
        // also needs hardwareOutput.
        this.aecEnabled = aecRequested && !NativeHostAudio.hasHostBridge();
        this.hardwareReferenceEnabled = aecRequested && this.hardwareOutput && !NativeHostAudio.hasHostBridge();
        this.chunkCount = 0;
        this.totalBytes = 0L;
        this.chunkIndex = 0;
        this.elapsedMs = 0L;
        // Clamped to 0..1 with a default of 0.18, so 1.5 becomes 1.0.
        float aecDuckingGainDb = app.core.MathUtil.clamp(VoiceTranslateController.getFloat(params, "aecDuckingGain", 0.18f), 0.0f, 1.0f);
        Object latencyValue = params.get("aecPlaybackLatencyMs");
        Number latencyNumber = latencyValue instanceof Number ? (Number) latencyValue : null;
        // A missing or non-numeric value gives 140 ms; 1500 is clamped to 1000 and -20 to 0.
        int aecLatencyMs = app.core.MathUtil.clamp(latencyNumber != null ? latencyNumber.intValue() : 140, 0, 1000);
        Log.i(TAG, "configure AEC requested=" + aecRequested + " hardwareOutput=" + this.hardwareOutput + " enabled=" + this.aecEnabled + " hardwareReference=" + this.hardwareReferenceEnabled + " playbackLatencyMs=" + aecLatencyMs);
        // Clamped to -100..0 dBFS, with a default of -45.
        float aecNoiseGateThresholdDbfs = app.core.MathUtil.clamp(VoiceTranslateController.getFloat(params, "aecNoiseGateThresholdDbfs", -45.0f), -100.0f, 0.0f);
        ObtuneAudioController playback = this.playback;
        boolean bl2 = this.aecEnabled;
        // Ducking is always off when audio goes to hardware output.
        boolean aecEnableDucking = VoiceTranslateController.getBoolean(params, "aecEnableDucking", true) && !this.hardwareOutput;
        boolean aecEnableNoiseGate = VoiceTranslateController.getBoolean(params, "aecEnableNoiseGate", false);
        playback.aecEnabled = bl2;
        playback.executor.execute(new AecStartTask(bl2, playback, aecDuckingGainDb, aecLatencyMs, aecEnableNoiseGate, aecNoiseGateThresholdDbfs, aecEnableDucking));
        // The task and recognition setup use defaultOwner, not the caller's sessionOwner.
        // The builder's setters are named apart from the protocol fields they fill (the SDK reads them
        // the same way): partial results is translate.enabled, ttsEnabled is translate-partial,
        // finalOnly is tts.enabled, llmCorrection is asr_once, noiseSuppression is
        // disable_server_vad, vadMode is tts.voice and sessionTag is tts.voice_id.
        VoiceTranslateConfig.Builder builder = VoiceTranslateConfig.builder().setLanguages(java.util.Collections.singletonList(new LanguageCode(sourceLanguage))).setSourceLanguageCode(sourceLanguage).setTargetLanguage(new LanguageCode(targetLanguage)).setPartialResults(VoiceTranslateController.getBoolean(params, "translateEnabled", true)).setTtsEnabled(VoiceTranslateController.getBoolean(params, "translatePartialEnabled", false)).setTtsCloneOverride(VoiceTranslateController.getBoolean(params, "ttsClone", false)).setFinalOnly(this.ttsEnabled).setLlmCorrectionEnabled(VoiceTranslateController.getBoolean(params, "asrOnce", true)).setNoiseSuppression(VoiceTranslateController.getBoolean(params, "disableServerVad", false)).setVadMode(ttsVoice).setTtsSpeed(VoiceTranslateController.getFloat(params, "ttsSpeed", 1.0f)).setTask(owner);
        // The optional voice id and speaker are set only when present and non-blank.
        if (ttsVoiceId != null) {
            builder.setSessionTag(ttsVoiceId);
        }
        if (ttsSpeaker != null) {
            builder.setTtsSpeaker(ttsSpeaker);
        }
        VoiceTranslateConfig config = builder.build();
        // If startVoiceTranslate throws, sessionOwner is cleared and the error rethrown, and
        // session stays null as resetSession left it. The sessionCreated event carries
        // config.getTask(), which is defaultOwner.
        try {
            this.session = sdk.startVoiceTranslate(config, new VoiceTranslateSessionCallback(this, thisSessionId, resolvedSessionOwner));
            this.sessionOwner = resolvedSessionOwner;
            sendSessionEvent(thisSessionId, resolvedSessionOwner, "sessionCreated", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("requestId", config.getTask())));
        } catch (Throwable error) {
            this.sessionOwner = null;
            throw error;
        }
    }

    public final ExecutorService executor;
    /**
     * Ends the current recording, feeds the session zero-filled audio and then calls start, all on
     * the caller's thread rather than the executor. On success it answers null.
     */
    public final void sendSilence(int durationMs, io.flutter.plugin.common.MethodChannel.Result result) {
        VoiceTranslateSession voiceTranslateSession = this.requireSession(result);
        if (voiceTranslateSession == null) {
            return;
        }
        String prev = this.inputId;
        if (prev != null) {
            this.audioStream.stopInput(prev);
        }
        this.inputId = null;
        AsrDebugRecorder.onRecordingStopped(this.recognitionState);
        // With durationMs of 0 or less, no silence is sent, but the record is still ended.
        if (durationMs > 0) {
            int remaining = durationMs;
            // For example, 250 ms goes out as slices of 100, 100 and 50 ms, which are 3200, 3200
            // and 1600 bytes.
            while (remaining > 0) {
                int millis = Math.min(remaining, 100);
                // 32 bytes of silence per millisecond, sent in slices of at most 100 ms
                voiceTranslateSession.sendAudio(new byte[3200 * millis / 100]);
                remaining -= millis;
            }
        }
        voiceTranslateSession.start();
        result.success(null);
    }

    /**
     * Stops microphone input at once, then queues RecordingStopTask with the current session and
     * its id; that task answers result.
     */
    public final void interrupt(int streamId, io.flutter.plugin.common.MethodChannel.Result result) {
        VoiceTranslateSession current = this.requireSession(result);
        if (current == null) {
            return;
        }
        String inputId = this.inputId;
        if (inputId != null) {
            this.audioStream.stopInput(inputId);
        }
        this.inputId = null;
        long currentSessionId = this.sessionId;
        this.executor.execute(new RecordingStopTask(this, currentSessionId, current, streamId, result));
    }
    /**
     * Without the hardware reference path the call is answered with null at once; otherwise
     * AudioControlTask runs it on the executor and answers result.
     */
    public final void synthesizeSegment(int durationMs, String segmentText, io.flutter.plugin.common.MethodChannel.Result result) {
        if (!this.hardwareReferenceEnabled) {
            result.success(null);
            return;
        }
        this.executor.execute(new AudioControlTask(this, durationMs, segmentText, result, 0));
    }

}
