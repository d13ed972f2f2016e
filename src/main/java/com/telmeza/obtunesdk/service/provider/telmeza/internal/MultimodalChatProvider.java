/*
 * Opens realtime multimodal_chat sessions and supplies the static helpers those sessions use to
 * build and log their traffic. handle() wraps each request in a MultimodalChatSession that shares
 * this provider's one OkHttpClient and single-thread scheduled executor, then calls
 * connect(false); if that fails, it reports the error to the listener and returns
 * ErrorStream.STATE_CLOSED instead of throwing. buildStartPayload turns a SessionConfig into the
 * type=start JSON and buildHeartbeatPing builds the ping frame, while describeJson,
 * summarizeMessage, redactUrl and describeThrowable reduce traffic and failures to short one-line
 * log text. The token and endpoint come from TokenResolver for ApiService.MULTIMODAL_CHAT, and
 * release() shuts down both shared resources.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import http.DnsResolution;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ai.obdanix.live.ChatListener;
import ai.obdanix.live.ChatRequest;
import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.RequestHandler;
import ai.obdanix.live.SessionConfig;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.LanguageCode;
import app.logging.TaggedLogger;
import provider.ProviderConfig;
import provider.Releasable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Provider for the multimodal_chat realtime chat service.
 *
 * <p>Builds the {@code type=start} and heartbeat payloads and the log summaries of outgoing
 * messages; each request is handled by a {@link MultimodalChatSession}.</p>
 */
public final class MultimodalChatProvider implements RequestHandler, Releasable {

    private static final int SAMPLE_RATE_16K = 16_000;
    private static final int CHANNEL_COUNT = 1;

    private static final int FRAME_MS = 20;
    private static final int FRAME_SAMPLES = SAMPLE_RATE_16K * FRAME_MS / 1000; // 320
    private static final int FRAME_BYTES = 640;

    private static final int EVENT_LISTENER_CODE = 13;

    private static final int SAMPLE_RATE_48K = 48_000;

    /**
     * Returned by normalizeFormat for blank input and by formatName for null or OGG_OPUS.
     */
    private static final String DEFAULT_FORMAT = "opus";

    /**
     * Cut-off used by truncateForLog; longer text keeps its first 200 chars followed by "...".
     */
    private static final int MAX_LOG_CHARS = 200;

    private static final int TTS_SPEED_DEFAULT = 120;
    private static final int TTS_PITCH_DEFAULT = 104;
    private static final int TTS_VOLUME_DEFAULT = 120;

    private static final float DEFAULT_GAIN = 1.0f;

    private static final byte FRAME_FLAG_OFF = 0;
    private static final byte FRAME_FLAG_ON = 1;

    /**
     * Package-private, like httpClient and executor, so other classes in this package can reach
     * it; the same logger is handed to the client's event logger and network interceptor.
     */
    final TaggedLogger log = TaggedLogger.forClass(MultimodalChatProvider.class);

    private final ProviderConfig config;
    private final TokenResolver resolver;
    final OkHttpClient httpClient;
    final ScheduledExecutorService executor;

    /**
     * Builds a new TokenResolver over the same config.
     */
    public MultimodalChatProvider(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    public MultimodalChatProvider(ProviderConfig config, TokenResolver resolver) {
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        // One client for every session of this provider: 15 s connect timeout, 30 s ping interval,
        // DNS through DnsResolution.resolve, a new WsEventLogger for each call, and a logging
        // network interceptor, all tagged multimodal_chat.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .eventListenerFactory(call -> new WsEventLogger(log, "multimodal_chat"))
            .dns(DnsResolution::resolve)
            .addNetworkInterceptor(new WsTcpLogInterceptor(log, "multimodal_chat"))
            .build();
        // A single core thread, so tasks that any session schedules here run one at a time.
        this.executor = new ScheduledThreadPoolExecutor(1, new WatchdogThreadFactory());
    }

    /**
     * Resolved on each call, not cached, so the credential source is asked again every time; the
     * result is null when no source yields a token.
     */
    String accessToken() {
        return resolver.resolveToken(ApiService.MULTIMODAL_CHAT);
    }

    /**
     * Null when MULTIMODAL_CHAT has a blank endpoint key; otherwise it is the URL routed by
     * LangHostRouter.
     */
    String endpointUrl() {
        return resolver.endpointFor(ApiService.MULTIMODAL_CHAT);
    }

    /**
     * Null arguments fail before the try and reach the caller as NullPointerException. Any
     * Throwable from building the session or from connect(false), Errors included, goes to
     * callback.onError, and the caller gets ErrorStream.STATE_CLOSED.
     */
    @Override
    public RealtimeSession handle(SessionConfig request,
                                  ChatListener callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        try {
            MultimodalChatSession session = new MultimodalChatSession(this, request, callback);
            session.connect(false);
            return session;
        } catch (Throwable t) {
            callback.onError(t);
            return ErrorStream.STATE_CLOSED;
        }
    }

    /**
     * Stops the executor before the HTTP client.
     */
    @Override
    public void release() {
        ExecutorUtils.shutdown(executor);
        ExecutorUtils.shutdown(httpClient);
    }

    /**
     * Keys take their values from the getters as wired, for example request_id from getMode() and
     * bot.system_prompt from getSessionId(). Optional keys are written only when their value is
     * non-null or non-blank. A JSONException becomes IllegalStateException, but an
     * IllegalArgumentException from parseFunctionsJson passes through unchanged.
     */
    public static String buildStartPayload(SessionConfig request) {
        Objects.requireNonNull(request, "request cannot be null");
        try {
            JSONObject root = new JSONObject();

            root.put("type", "start");
            root.put("mode", "obdanix_live");
            root.put("request_id", request.getMode());
            root.put("api_version", request.getApiVersion());

            JSONObject asr = new JSONObject();
            JSONArray languagesArray = new JSONArray();
            // Each LanguageCode adds its tag, so an empty getModels() list sends "languages": [].
            for (LanguageCode lang : request.getModels()) {
                languagesArray.put(lang.getTag());
            }
            asr.put("languages", languagesArray);
            asr.put("diarization", false);
            // disable_server_vad follows isEnableCompression(), and asr_once is added only when
            // isTranscribeInput() is true.
            asr.put("disable_server_vad", request.isEnableCompression());
            if (request.isTranscribeInput()) {
                enableAsrOnce(asr);
            }
            root.put("asr", asr);

            JSONObject translate = new JSONObject();
            // Translation is always sent disabled.
            translate.put("enabled", false);
            root.put("translate", translate);

            JSONObject tts = new JSONObject();
            // tts.enabled follows isEnableTurnDetection(), and voice comes from getLanguage(). The
            // format below is always the literal opus, whatever the request holds.
            tts.put("enabled", request.isEnableTurnDetection());
            tts.put("voice", request.getLanguage());
            tts.put("speed", request.getTtsSpeed());
            tts.put("format", "opus");
            tts.put("sample_rate", request.getSampleRate());
            // If getTtsIntervalMs() is null the key is omitted, and describeJson then logs
            // tts_interval_ms as "-".
            if (request.getTtsIntervalMs() != null) {
                tts.put("interval_ms", request.getTtsIntervalMs());
            }
            if (!TokenResolver.isBlank(request.getRegion())) {
                // The TTS model is taken from getRegion().
                tts.put("model", request.getRegion());
            }
            if (!TokenResolver.isBlank(request.getVoiceName())) {
                tts.put("voice_id", request.getVoiceName());
            }
            if (!TokenResolver.isBlank(request.getTtsSpeaker())) {
                tts.put("speaker", request.getTtsSpeaker());
            }
            root.put("tts", tts);

            JSONObject bot = new JSONObject();
            // interruptible follows isVadEnabled().
            bot.put("interruptible", request.isVadEnabled());
            if (!TokenResolver.isBlank(request.getSessionId())) {
                bot.put("system_prompt", request.getSessionId());
            }
            // A blank getSystemPrompt() gives null here, which becomes an empty functions array.
            // Any other value must parse to a JSON array or object, or the whole build fails with
            // IllegalArgumentException.
            Object botFunctions = parseFunctionsJson(request.getSystemPrompt());
            bot.put("functions", botFunctions == null ? new JSONArray() : botFunctions);
            // no_intent_detection is only ever written as true; when debug mode is off the key is
            // absent.
            if (request.isDebugMode()) {
                bot.put("no_intent_detection", true);
            }
            root.put("bot", bot);

            root.put("extras", buildExtras(request));
            return root.toString();
        } catch (JSONException ex) {
            throw new IllegalStateException("build multimodal_chat start payload failed", ex);
        }
    }

    private static void enableAsrOnce(JSONObject asr) throws JSONException {
        asr.put("asr_once", true);
    }

    /**
     * Copies each optional SessionConfig value under its extras key only when it is set, so unset
     * values are left out instead of being sent as null. getToolChoice() goes to session_id,
     * getModelName() to intent_provider, getMaxTokens() to spelling_protocol_version,
     * getMaxSessionSeconds() to tz_offset_minutes, getNoiseSuppression() to
     * session_resumption_enabled and getInterruptible() to context_window_compression_enabled.
     */
    private static JSONObject buildExtras(SessionConfig request) throws JSONException {
        JSONObject extras = new JSONObject();

        if (!TokenResolver.isBlank(request.getToolChoice())) {
            extras.put("session_id", request.getToolChoice());
        }
        if (!TokenResolver.isBlank(request.getModelName())) {
            extras.put("intent_provider", request.getModelName());
        }
        if (request.getMaxTokens() != null) {
            extras.put("spelling_protocol_version", request.getMaxTokens());
        }
        if (request.getMaxSessionSeconds() != null) {
            extras.put("tz_offset_minutes", request.getMaxSessionSeconds());
        }

        if (request.getNoiseSuppression() != null) {
            extras.put("session_resumption_enabled", request.getNoiseSuppression());
        }
        if (request.getInterruptible() != null) {
            extras.put("context_window_compression_enabled", request.getInterruptible());
        }

        // Each ChatRequest from getTools() becomes one existing_alarms entry, and an empty list
        // leaves the key out. isEmpty() is called directly, so a null list would throw
        // NullPointerException.
        List<ChatRequest> promptSlices = request.getTools();
        if (!promptSlices.isEmpty()) {
            JSONArray existingAlarms = new JSONArray();
            for (ChatRequest slice : promptSlices) {
                JSONObject alarm = new JSONObject();
                // title becomes id, subject becomes label, tone becomes trigger_at and language
                // becomes repeat; blank optional fields are left out.
                alarm.put("id", slice.getTitle());
                if (!TokenResolver.isBlank(slice.getSubject())) {
                    alarm.put("label", slice.getSubject());
                }
                if (!TokenResolver.isBlank(slice.getTone())) {
                    alarm.put("trigger_at", slice.getTone());
                }
                if (!TokenResolver.isBlank(slice.getLanguage())) {
                    alarm.put("repeat", slice.getLanguage());
                }
                // repeat_days copies getKeywords() in order and is left out when that list is
                // empty.
                if (!slice.getKeywords().isEmpty()) {
                    JSONArray repeatDays = new JSONArray();
                    for (String day : slice.getKeywords()) {
                        repeatDays.put(day);
                    }
                    alarm.put("repeat_days", repeatDays);
                }
                if (slice.getEnabled() != null) {
                    alarm.put("active", slice.getEnabled());
                }
                existingAlarms.put(alarm);
            }
            extras.put("existing_alarms", existingAlarms);
        }

        return extras;
    }

    /**
     * Values are copied as given; for example ("r1", 1000) yields an object with type ping, id r1
     * and ts 1000. A JSONException becomes IllegalStateException.
     */
    public static String buildHeartbeatPing(String requestId, long tsMs) {
        try {
            JSONObject ping = new JSONObject();
            ping.put("type", "ping");
            ping.put("id", requestId);
            ping.put("ts", tsMs);
            return ping.toString();
        } catch (JSONException ex) {
            throw new IllegalStateException("build multimodal_chat heartbeat ping payload failed", ex);
        }
    }

    /**
     * A null response gives "none". Otherwise the result is the HTTP status description plus the
     * request URL reduced by redactUrl, which drops the query, including any token parameter added
     * by appendToken.
     */
    static String describeResponse(Response response) {
        if (response == null) {
            return "none";
        }
        String requestUrl = response.request() == null ? null : String.valueOf(response.request().url());
        return HttpDiagnostics.describeHttpStatus(response) + " request_url=" + redactUrl(requestUrl);
    }

    /**
     * Returns true for null or for text made only of code points that
     * {@link Character#isWhitespace(int)} accepts.
     */
    private static boolean isBlankText(String value) {
        if (value == null) {
            return true;
        }
        int length = value.length();
        int codePoint;
        // Advances by Character.charCount, so a surrogate pair is tested as one code point. Unlike
        // trimToNull, this treats Unicode spaces such as U+2003 as blank.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blank or null gives opus. Other values are trimmed and lower-cased with Locale.ROOT, and
     * ogg_opus becomes opus, so " OGG_Opus " gives "opus" and "MP3" gives "mp3".
     */
    static String normalizeFormat(String value) {
        if (isBlankText(value)) {
            return DEFAULT_FORMAT;
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if ("ogg_opus".equals(trimmed)) {
            return "opus";
        }
        return trimmed;
    }

    /**
     * PCM_16BIT and WAV both map to pcm16, OGG_OPUS and null map to opus, and MP3 or any other
     * constant maps to mp3.
     */
    private static String formatName(AudioFormat2 format) {
        if (format == null) {
            return DEFAULT_FORMAT;
        }
        switch (format) {
            case PCM_16BIT:
            case WAV:
                return "pcm16";
            case OGG_OPUS:
                return DEFAULT_FORMAT;
            case MP3:
            default:
                return "mp3";
        }
    }

    /**
     * A missing, empty or whitespace-only type falls back to defaultValue; otherwise the trimmed
     * type is returned.
     */
    static String typeOrDefault(JSONObject node, String defaultValue) {
        if (node == null) {
            return defaultValue;
        }
        String type = trimToNull(node.optString("type", null));
        return type == null ? defaultValue : type;
    }

    /**
     * Blank input gives null. Other input is trimmed and must start with a single JSON array or
     * object: malformed text throws the first IllegalArgumentException, and a bare scalar such as
     * "42" or "true" throws the second. nextValue reads only the first value, so text after it is
     * not checked.
     */
    private static Object parseFunctionsJson(String json) {
        if (TokenResolver.isBlank(json)) {
            return null;
        }
        try {
            Object parsed = new JSONTokener(json.trim()).nextValue();
            if (parsed instanceof JSONArray || parsed instanceof JSONObject) {
                return parsed;
            }
        } catch (JSONException ex) {
            throw new IllegalArgumentException("botFunctionsJson must be valid JSON", ex);
        }
        throw new IllegalArgumentException("botFunctionsJson must be JSON array/object");
    }

    /**
     * Numbers are narrowed with intValue(), so 3.9 gives 3 and a Long outside int range keeps only
     * its low 32 bits. Other values are turned into text, trimmed and parsed, so " 42 " gives 42,
     * while "4.2", "abc", null and JSONObject.NULL give defaultValue.
     */
    static int optIntValue(Object value,
                                   int defaultValue) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Same rules as optIntValue at long width: 3.9 gives 3, " 12 " gives 12, and unparsable text
     * gives defaultValue.
     */
    static long optLongValue(Object value,
                                     long defaultValue) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns an empty string, never null, for null, JSONObject.NULL or blank input.
     */
    static String optTrimmedString(Object value) {
        return optTrimmedOr(value, "");
    }

    private static String optTrimmedOr(Object value,
                                       String defaultValue) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return defaultValue;
        }
        // String.valueOf turns non-string values into text first, so the number 5 gives "5".
        String trimmed = trimToNull(String.valueOf(value));
        return trimmed == null ? defaultValue : trimmed;
    }

    /**
     * Blank input gives null, and so does any Throwable from the LanguageCode constructor, Errors
     * included. The value is passed in untrimmed.
     */
    static LanguageCode parseLanguage(String value) {
        if (TokenResolver.isBlank(value)) {
            return null;
        }
        try {
            return new LanguageCode(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Gives "-" for null or blank input, otherwise the trimmed text.
     */
    static String orDash(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? "-" : trimmed;
    }

    /**
     * Keeps only scheme, host, port and encoded path, so user info, query and fragment are left
     * out of the log. HttpUrl parses the text after HttpDiagnostics.toHttpScheme, but the printed
     * scheme comes from the original text. The port is always printed, whether it was given
     * explicitly or is the default for the parsed scheme.
     */
    static String redactUrl(String rawUrl) {
        if (isBlankText(rawUrl)) {
            return "unknown";
        }
        if (rawUrl.trim().isEmpty()) {
            return "unavailable";
        }
        String trimmed = rawUrl.trim();
        HttpUrl url = HttpUrl.parse(HttpDiagnostics.toHttpScheme(trimmed));
        if (url == null) {
            return "unparsable";
        }

        // If the raw text has no "://", or starts with it, the scheme prints as "-".
        String scheme = "-";
        int schemeEnd = trimmed.indexOf("://");
        if (schemeEnd > 0) {
            scheme = trimmed.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(scheme)
            .append("://")
            .append(url.host())
            .append(":")
            .append(url.port())
            .append(url.encodedPath());
        return sb.toString();
    }

    /**
     * CR and LF become spaces before trimming, so the message stays on one log line. Past 200
     * chars the first 200 are kept and "..." is added, so a 250-char text logs as 203 chars.
     */
    static String truncateForLog(String value) {
        if (value == null) {
            return "-";
        }
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (normalized.length() <= MAX_LOG_CHARS) {
            return normalized;
        }
        return normalized.substring(0, MAX_LOG_CHARS) + "...";
    }

    /**
     * Blank input gives "-". Text that is not a JSON object, including a JSON array, goes through
     * truncateForLog instead of describeJson.
     */
    static String summarizeMessage(String rawMessage) {
        if (isBlankText(rawMessage)) {
            return "-";
        }
        try {
            JSONObject json = new JSONObject(rawMessage);
            return describeJson(json);
        } catch (JSONException ex) {
            return truncateForLog(rawMessage);
        }
    }

    /**
     * Picks fields for each message type so that bulky payloads stay out of logs: image and
     * document bodies print as <omitted>, and provide_context reports only the content length and
     * metadata key names.
     */
    static String describeJson(JSONObject json) {
        if (json == null) {
            return "-";
        }

        String type = json.optString("type", "");
        if ("start".equals(type)) {
            JSONObject extras = json.optJSONObject("extras");
            JSONObject tts = json.optJSONObject("tts");
            JSONObject asr = json.optJSONObject("asr");
            // Summarizes the object built by buildStartPayload. asr_languages prints the array's
            // JSON text, and when tts exists but has no sample_rate, that field prints as null,
            // not "-".
            return "type=start"
                + " mode=" + orDash(json.optString("mode", null))
                + " request_id=" + orDash(json.optString("request_id", null))
                + " api_version=" + orDash(json.optString("api_version", null))
                + " session_id=" + orDash(extras == null ? null : extras.optString("session_id", null))
                + " asr_languages=" + orDash(asr == null ? null : String.valueOf(asr.opt("languages")))
                + " tts_format=" + orDash(tts == null ? null : tts.optString("format", null))
                + " tts_sample_rate=" + (tts == null ? "-" : String.valueOf(tts.opt("sample_rate")))
                + " tts_interval_ms=" + (tts == null || !tts.has("interval_ms") ? "-" : String.valueOf(tts.opt("interval_ms")));
        }

        if ("text".equals(type)) {
            return "type=text"
                + " lang=" + orDash(json.optString("lang", null))
                + " text=" + truncateForLog(json.optString("text", ""));
        }

        if ("image".equals(type)) {
            return "type=image"
                + " mime_type=" + orDash(json.optString("mime_type", null))
                + " prompt=" + truncateForLog(json.optString("prompt", ""))
                + " image_base64=<omitted>";
        }

        if ("document".equals(type)) {
            return "type=document"
                + " display_name=" + orDash(json.optString("display_name", null))
                + " mime_type=" + orDash(json.optString("mime_type", null))
                + " prompt=" + truncateForLog(json.optString("prompt", ""))
                + " document_base64=<omitted>";
        }

        // ts_ms is appended unformatted, so a missing value prints as null.
        if ("record_start".equals(type) || "record_stop".equals(type) || "stop".equals(type)) {
            return "type=" + type
                + " ts_ms=" + json.opt("ts_ms");
        }

        if ("switch_asr_language".equals(type)) {
            return "type=switch_asr_language"
                + " language=" + orDash(json.optString("language", null))
                + " ts_ms=" + json.opt("ts_ms");
        }

        if ("provide_context".equals(type)) {
            JSONObject metadata = json.optJSONObject("metadata");
            return "type=provide_context"
                + " context_id=" + orDash(json.optString("context_id", null))
                + " scope=" + orDash(json.optString("scope", null))
                + " content_chars=" + json.optString("content", "").length()
                + " metadata_keys=" + (metadata == null ? "[]" : metadata.names());
        }

        // Any other type ends up here; a missing type becomes "" from optString and "-" from
        // orDash, and the whole JSON is added truncated to 200 chars.
        return "type=" + orDash(type)
            + " payload=" + truncateForLog(json.toString());
    }

    /**
     * Walks the cause chain for at most five throwables, joining "SimpleName: message" parts with
     * " <- ". The self-cause check stops on a throwable that names itself as its cause, and the
     * depth cap bounds longer cycles. For example, IOException("reset") caused by a
     * SocketException with no message gives "IOException: reset <- SocketException".
     */
    static String describeThrowable(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }

        StringBuilder builder = new StringBuilder();
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 5) {
            if (depth > 0) {
                builder.append(" <- ");
            }
            builder.append(current.getClass().getSimpleName());
            String message = trimToNull(current.getMessage());
            if (message != null) {
                builder.append(": ").append(message);
            }
            Throwable cause = current.getCause();
            if (cause == current) {
                break;
            }
            current = cause;
            depth++;
        }
        return builder.toString();
    }

    /**
     * Unlike trimToNull, non-blank input comes back untrimmed, so " a " stays " a ".
     */
    static String nullIfBlank(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value;
    }

    /**
     * Returns the trimmed value, or "" for null or blank input.
     */
    static String emptyIfBlank(String value) {
        String trimmed = trimToNull(value);
        return trimmed == null ? "" : trimmed;
    }

    /**
     * String.trim() strips only chars up to U+0020, so text made of other Unicode spaces is kept.
     */
    static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

}
