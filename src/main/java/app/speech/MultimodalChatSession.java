/*
 * Runs one realtime multimodal chat session at a time and relays its events to the host. start
 * reads settings from a loosely typed payload, filling in defaults, and closes any earlier session
 * first. It then builds the SDK config and creates the session with a listener stamped with the
 * current generation number. close increments that generation on every call, so a start that
 * finishes after a newer start or close discards its session, and stream keys built from the
 * generation differ per session. feedAudio, requireSession and cacheAudio act on the session and
 * on the segment caches that start, close and the listener share.
 */
package app.speech;

import app.endpoint.ObtuneSdk;
import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.SessionConfig;
import ai.obdanix.protocol.LanguageCode;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MultimodalChatSession {
    /**
     * Events go out on the "multimodalChat" channel. A sessionOwner is attached to an event only
     * when the owner is not blank.
     */
    public final EventDispatcher eventSink;
    public final ObtuneAudioController controller;
    public final TtsCache cacheStore;
    public final NativeHostAudio streamRegistry;
    public final AsrDebugRecorder debugRecorder;
    /**
     * Null before the first successful start and after close. requireSession also treats a closed
     * session as absent.
     */
    public RealtimeSession session;
    public String sessionOwner;
    /**
     * Non-null while host microphone capture feeds the session directly. feedAudio then ignores
     * audio sent by the caller.
     */
    public String inputKey;
    public String activeStreamKey;
    public int ttsSampleRate = 24000;
    /**
     * Reset to 1 on each start.
     */
    public int segmentIndex = 1;
    /**
     * Fallback audio for cacheAudio when no segment id matches an entry in segmentCaches.
     */
    public CompletedSynthesisAudio defaultSegment;
    public final LinkedHashMap<String, CompletedSynthesisAudio> segmentCaches = new LinkedHashMap<String, CompletedSynthesisAudio>();
    /**
     * Cache requests that arrived before their audio existed, keyed by segment id, or "__latest__"
     * when none was given. A second request for the same key replaces the first.
     */
    public final LinkedHashMap<String, Map<String, Object>> pendingSegments = new LinkedHashMap<String, Map<String, Object>>();
    public boolean ttsActive;
    public boolean running;
    public boolean hardwareAudioOutput;
    /**
     * Incremented by every close and never reset. A value captured earlier shows that the session
     * it belonged to has since been replaced.
     */
    public long generation;

    public MultimodalChatSession(Context context, EventDispatcher eventSink, ObtuneAudioController controller, TtsCache cacheStore, NativeHostAudio streamRegistry) {
        this.eventSink = eventSink;
        this.controller = controller;
        this.cacheStore = cacheStore;
        this.streamRegistry = streamRegistry;
        debugRecorder = new AsrDebugRecorder(context);
    }

    /**
     * All settings are parsed before close runs, so a payload that throws while being read leaves
     * the current session untouched.
     */
    public final void start(ObtuneSdk sdk, Map<String, Object> payload) {
        String asrLanguage = requireString(payload, "asrLanguage", "zh-CN");
        boolean asrOnce = requireBoolean(payload, "asrOnce", true);
        boolean ttsEnabled = requireBoolean(payload, "ttsEnabled", false);
        String systemPrompt = optionalString("systemPrompt", payload);
        String botFunctionsJson = optionalString("botFunctionsJson", payload);
        String sessionId = optionalString("sessionId", payload);
        String intentProvider = optionalString("intentProvider", payload);
        Object spellingValue = payload.get("spellingProtocolVersion");
        Integer spellingProtocolVersion = null;
        // Only a positive number is kept. Zero, a negative value or a non-number leaves it null,
        // so its builder call is skipped.
        if (spellingValue instanceof Number) {
            int version = ((Number) spellingValue).intValue();
            if (version > 0) {
                spellingProtocolVersion = version;
            }
        }
        String currentOwner = optionalString("sessionOwner", payload);
        String ttsVoice = requireString(payload, "ttsVoice", "auto");
        String ttsVoiceId = optionalString("ttsVoiceId", payload);
        Object speedValue = payload.get("ttsSpeed");
        // Any Number is accepted, and anything else means normal speed 1.0.
        float ttsSpeed = speedValue instanceof Number ? ((Number) speedValue).floatValue() : 1.0F;
        boolean interruptible = requireBoolean(payload, "interruptible", true);
        String ttsSpeaker = optionalString("ttsSpeaker", payload);
        Object rateValue = payload.get("ttsSampleRateHz");
        // Non-positive or missing rates fall back to 24000 Hz. For example 16000 stays 16000,
        // while 0 or -5 becomes 24000. A fractional 22050.7 is truncated to 22050 by intValue.
        int requestedRate = rateValue instanceof Number ? ((Number) rateValue).intValue() : 24000;
        int sampleRate = requestedRate > 0 ? requestedRate : 24000;
        // close must run before the generation is captured, because it increments generation. The
        // captured value then belongs only to this start. close also clears sessionOwner, so the
        // owner is assigned after it.
        close();
        final long currentGeneration = generation;
        sessionOwner = currentOwner;
        // close disabled the debug recorder, so it is reconfigured for this session here.
        boolean asrTraceEnabled = requireBoolean(payload, "captureRecognitionDebugAudio", false);
        debugRecorder.configure(asrLanguage, "language_module-multimodal-chat", asrTraceEnabled, false);
        running = false;
        ttsSampleRate = sampleRate;
        segmentIndex = 1;
        SessionConfig.SessionConfigBuilder builder = SessionConfig.builder()
            .setModels(Collections.singletonList(new LanguageCode(asrLanguage)))
            .setTranscribeInput(asrOnce)
            .setEnableTurnDetection(ttsEnabled)
            .setSampleRate(sampleRate)
            .setLanguage(ttsVoice)
            .setTtsSpeed(ttsSpeed)
            .setVadEnabled(interruptible)
            .setMode("language_module-multimodal-chat");
        if (systemPrompt != null) {
            builder.setSessionId(systemPrompt);
        }
        if (botFunctionsJson != null) {
            builder.setSystemPrompt(botFunctionsJson);
        }
        if (sessionId != null) {
            builder.setToolChoice(sessionId);
        }
        if (intentProvider != null) {
            builder.setModelName(intentProvider);
        }
        if (ttsVoiceId != null) {
            builder.setVoiceName(ttsVoiceId);
        }
        if (spellingProtocolVersion != null) {
            builder.setMaxTokens(spellingProtocolVersion);
        }
        if (ttsSpeaker != null) {
            builder.setTtsSpeaker(ttsSpeaker);
        }
        SessionConfig config = builder.build();
        // The debug event reports the system prompt and bot functions only as presence flags and
        // lengths, never their text.
        emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
            new kotlin.Pair("asrLanguage", asrLanguage),
            new kotlin.Pair("asrOnce", asrOnce),
            new kotlin.Pair("ttsEnabled", ttsEnabled),
            new kotlin.Pair("ttsSampleRateHz", sampleRate),
            new kotlin.Pair("ttsVoice", ttsVoice),
            new kotlin.Pair("ttsVoiceId", ttsVoiceId),
            new kotlin.Pair("ttsSpeed", ttsSpeed),
            new kotlin.Pair("interruptible", interruptible),
            new kotlin.Pair("ttsSpeaker", ttsSpeaker),
            new kotlin.Pair("requestId", "language_module-multimodal-chat"),
            new kotlin.Pair("sessionId", sessionId),
            new kotlin.Pair("intentProvider", intentProvider),
            new kotlin.Pair("spellingProtocolVersion", spellingProtocolVersion),
            new kotlin.Pair("sessionOwner", currentOwner),
            new kotlin.Pair("hasSystemPrompt", systemPrompt != null),
            new kotlin.Pair("systemPromptLen", systemPrompt != null ? systemPrompt.length() : 0),
            new kotlin.Pair("hasBotFunctions", botFunctionsJson != null),
            new kotlin.Pair("botFunctionsLen", botFunctionsJson != null ? botFunctionsJson.length() : 0),
            new kotlin.Pair("hardwareAudioOutput", hardwareAudioOutput)
        }), currentOwner, "requestDebug");
        // The listener receives the generation and owner so its callbacks can be tied to this
        // session.
        RealtimeSession createdSession = sdk.startMultimodalChat(config, new MultimodalChatListener(currentGeneration, this, currentOwner));
        // A newer start or close happened while the session was being created.
        if (currentGeneration != generation) {
            // The just-created session is closed here rather than stored, so the newer state set
            // by the intervening call stays in place.
            createdSession.close();
            return;
        }
        // Stored only once the generation check passes, so requireSession never sees a session
        // from an outdated start.
        session = createdSession;
        emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("sessionId", createdSession.getSessionId())), currentOwner, "sessionCreated");
    }

    public final void emitEvent(Map<String, Object> event, String currentOwner, String eventType) {
        // For example an owner of "  " leaves the event unchanged, while "ui" adds
        // sessionOwner="ui".
        Map<String, Object> nextEvent = currentOwner == null || kotlin.text.StringsKt.isBlank(currentOwner)
            ? event
            : kotlin.collections.MapsKt.plus(event, new kotlin.Pair("sessionOwner", currentOwner));
        eventSink.postEvent(nextEvent, "multimodalChat", eventType);
    }

    public static void emitEmptyEvent(MultimodalChatSession chatSession, String currentOwner, String eventType) {
        chatSession.emitEvent(kotlin.collections.MapsKt.emptyMap(), currentOwner, eventType);
    }

    /**
     * The caller is answered with success in every path except a missing or closed session. In
     * that case requireSession has already sent the error.
     */
    public final void feedAudio(byte[] bytes, io.flutter.plugin.common.MethodChannel.Result callback) {
        if (inputKey != null) {
            callback.success(null);
            return;
        }
        RealtimeSession currentSession = requireSession(callback);
        if (currentSession == null) {
            return;
        }
        // The bytes are recorded for debugging before they are forwarded, so the recording matches
        // what the session received.
        debugRecorder.appendAudio(bytes, null);
        currentSession.sendAudio(bytes);
        callback.success(null);
    }

    public final void shutdownDebug(io.flutter.plugin.common.MethodChannel.Result callback) {
        // The recorder is told to stop before host input is released.
        AsrDebugRecorder.onRecordingStopped(debugRecorder);
        stopInputCapture();
        callback.success(null);
    }

    public final void cacheAudio(Map<String, Object> payload, io.flutter.plugin.common.MethodChannel.Result callback) {
        // The id is trimmed, and a blank id is treated as absent. For example " s1 " becomes "s1",
        // and "   " becomes null.
        String segmentId = optionalString("segmentId", payload);
        if (segmentId != null) {
            segmentId = kotlin.text.StringsKt.trim((CharSequence) segmentId).toString();
            if (kotlin.text.StringsKt.isBlank(segmentId)) {
                segmentId = null;
            }
        }
        // An unknown or missing segment id falls back to defaultSegment. Only when neither exists
        // is the request deferred.
        CompletedSynthesisAudio selectedSegment = segmentId != null ? segmentCaches.get(segmentId) : null;
        if (selectedSegment == null) {
            selectedSegment = defaultSegment;
        }
        if (selectedSegment != null) {
            try {
                // Replies with pending=false and the stored byte length. Any failure is reported
                // with the cache error code and the exception message, or a fixed message when the
                // exception has none.
                long byteLength = cacheStore.saveAudio(TtsCache.buildRequest(payload), selectedSegment.bytes);
                callback.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("pending", Boolean.FALSE), new kotlin.Pair("byteLength", byteLength)}));
            } catch (Throwable error) {
                String message = error.getMessage();
                ErrorReporter.replyError(error, callback, "OBTUNE_MULTIMODAL_TTS_CACHE_FAILED", message == null ? "实时语音缓存失败" : message);
            }
            return;
        }
        String pendingKey = segmentId != null && !segmentId.isEmpty() ? segmentId : "__latest__";
        // A mutable map of the payload is stored so the request can be completed once audio for
        // that key arrives.
        pendingSegments.put(pendingKey, kotlin.collections.MapsKt.toMutableMap(payload));
        callback.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("pending", Boolean.TRUE)));
    }

    /**
     * Teardown order: host input stops first so no more microphone audio arrives, then every
     * stream keyed with the "multimodalChat:" prefix stops.
     */
    public final void close() {
        stopInputCapture();
        streamRegistry.stopStreamsWithPrefix("multimodalChat:");
        // The owner is read before it is cleared below, so the "closed" event still carries it.
        // That event is sent only when a session existed.
        String currentOwner = sessionOwner;
        if (session != null) {
            emitEvent(kotlin.collections.MapsKt.emptyMap(), currentOwner, "closed");
        }
        // Incrementing here invalidates any start still waiting on the SDK and any listener
        // stamped with an older value.
        generation++;
        // The recording is finished under the recorder's own lock, and the recorder is disabled
        // until the next start configures it.
        synchronized (debugRecorder) {
            debugRecorder.finishRecord("session_closed", true);
            debugRecorder.enabled = false;
        }
        controller.resetFarTimeline("stop:" + "multimodalChat");
        if (session != null) {
            session.close();
        }
        session = null;
        sessionOwner = null;
        ttsActive = false;
        running = false;
        activeStreamKey = null;
        defaultSegment = null;
        segmentCaches.clear();
        pendingSegments.clear();
    }

    /**
     * Without a host bridge this returns without capturing, and inputKey stays null so feedAudio
     * keeps forwarding caller audio.
     */
    public final void startInputCapture(RealtimeSession currentSession) {
        if (!NativeHostAudio.hasHostBridge()) {
            return;
        }
        // The key embeds the generation, for example "multimodalChat:3:input" for generation 3.
        String streamKey = "multimodalChat:" + generation + ":input";
        NativeHostInputSink inputSink = new NativeHostInputSink(this, currentSession, 1);
        if (!streamRegistry.startInput(streamKey, inputSink)) {
            throw new IllegalStateException("宿主音频输入启动失败");
        }
        // inputKey is set only after a successful start. A failed start throws and leaves
        // feedAudio forwarding caller audio.
        inputKey = streamKey;
    }

    /**
     * Safe to call repeatedly, since it does nothing once inputKey is null.
     */
    public final void stopInputCapture() {
        if (inputKey != null) {
            streamRegistry.stopInput(inputKey);
        }
        inputKey = null;
    }

    /**
     * Returns null after replying with an error, so callers must return immediately without
     * replying again.
     */
    public final RealtimeSession requireSession(io.flutter.plugin.common.MethodChannel.Result callback) {
        if (session == null || session.isClosed()) {
            callback.error("OBTUNE_NO_MULTIMODAL_CHAT_SESSION", "多模态对话会话尚未创建", null);
            return null;
        }
        return session;
    }

    /**
     * Only a real Boolean counts. The string "true" or a missing key yields the fallback.
     */
    public static boolean requireBoolean(Map<String, Object> map, String key, boolean fallback) {
        Object value = map.get(key);
        Boolean flag = value instanceof Boolean ? (Boolean) value : null;
        if (flag != null) {
            return flag;
        }
        return fallback;
    }

    /**
     * Note the argument order differs from requireString. The value is trimmed, and blank or
     * non-string values become null, so "  hi " gives "hi".
     */
    public static String optionalString(String key, Map<String, Object> map) {
        Object value = map.get(key);
        String text = value instanceof String ? (String) value : null;
        String trimmed = text != null ? kotlin.text.StringsKt.trim((CharSequence) text).toString() : null;
        if (trimmed != null && !kotlin.text.StringsKt.isBlank(trimmed)) {
            return trimmed;
        }
        return null;
    }

    /**
     * Same trimming as optionalString, but a missing, blank or non-string value returns the
     * fallback. For example asrLanguage " " becomes "zh-CN".
     */
    public static String requireString(Map<String, Object> map, String key, String fallback) {
        Object value = map.get(key);
        String text = value instanceof String ? (String) value : null;
        String trimmed = text != null ? kotlin.text.StringsKt.trim((CharSequence) text).toString() : null;
        String result = null;
        if (trimmed != null && !kotlin.text.StringsKt.isBlank(trimmed)) {
            result = trimmed;
        }
        if (result == null) {
            return fallback;
        }
        return result;
    }

    public static final String multimodalOutputKey(long currentGeneration, MultimodalChatSession chatSession, String suffix) {
        // For example generation 2 and suffix "tts" give "multimodalChat:2:tts:output". The shared
        // prefix lets close stop these streams with stopStreamsWithPrefix.
        return "multimodalChat:" + currentGeneration + ":" + suffix + ":output";
    }
}
