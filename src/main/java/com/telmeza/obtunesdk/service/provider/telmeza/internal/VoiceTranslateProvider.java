/*
 * Opens voice-translate sessions over one OkHttpClient built in the constructor, which has its own
 * DNS lookup, a WsEventLogger per call and a WsTcpLogInterceptor for diagnostics; release shuts
 * that client down. open hands this provider to a new VoiceTranslateSession and connects it, and
 * turns any failure into a listener error. Option readers take tuning values from the
 * ProviderConfig options map. Static helpers build the JSON start message and normalize codec
 * names, ids, numbers, strings and language tags.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import http.DnsResolution;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.NetworkErrors;
import ai.obdanix.live.ErrorKind;
import ai.obdanix.live.SessionFactory;
import ai.obdanix.live.VoiceTranslateConfig;
import ai.obdanix.live.VoiceTranslateListener;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.LanguageCode;
import provider.ProviderConfig;
import provider.Releasable;

/**
 * 语音翻译 Provider 实现
 */
public final class VoiceTranslateProvider implements SessionFactory, Releasable {

    /**
     * Keys looked up in the ProviderConfig options map by mode and stopSilenceFrames.
     */
    private static final String MODE_KEY = "telmeza.voice_translate.mode";
    private static final String STOP_SILENCE_FRAMES_KEY = "telmeza.voice_translate.stopSilenceFrames";
    private static final String CODEC_OPUS = "opus";
    private static final int SAMPLE_RATE_HZ = 16_000;
    private static final int CHANNELS = 1;
    private static final int DEFAULT_FRAME_MS = 20;
    private static final int AUDIO_VIDEO_FRAME_MS = 40;
    private static final int FRAME_SAMPLES_480 = 480;
    private static final int FRAME_SAMPLES_2400 = 2400;
    private static final int DEFAULT_STOP_SILENCE_FRAMES = 12;
    private static final int ACK_INTERVAL_FRAMES = 25;
    private static final long TIMEOUT_SECONDS = 180L;
    private static final byte FLAG_NONE = (byte) 0x00;
    private static final byte FLAG_SET = (byte) 0x01;

    public final TaggedLogger log = TaggedLogger.forClass(VoiceTranslateProvider.class);
    private final ProviderConfig config;
    final TokenResolver resolver;
    final OkHttpClient httpClient;

    public VoiceTranslateProvider(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    public VoiceTranslateProvider(ProviderConfig config, TokenResolver resolver) {
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        // The listener factory makes a new WsEventLogger for each call, while one interceptor
        // instance serves every network request.
        this.httpClient = new OkHttpClient.Builder()
                .eventListenerFactory(call -> new WsEventLogger(log, "voice_translate"))
                .dns(DnsResolution::resolve)
                .addNetworkInterceptor(new WsTcpLogInterceptor(log, "voice_translate"))
                .build();
    }

    @Override
    public ai.obdanix.live.VoiceTranslateSession open(
            VoiceTranslateConfig config,
            VoiceTranslateListener listener
    ) {
        Objects.requireNonNull(config, "request cannot be null");
        Objects.requireNonNull(listener, "callback cannot be null");
        // Any Throwable from the constructor or from connect is reported to the listener, and the
        // closed ErrorStream is returned instead of rethrowing.
        try {
            VoiceTranslateSession session = new VoiceTranslateSession(this, config, listener);
            session.connect(false);
            return session;
        } catch (Throwable throwable) {
            reportError(listener, throwable);
            return ErrorStream.STATE_CLOSED;
        }
    }

    @Override
    public void release() {
        ExecutorUtils.shutdown(httpClient);
    }

    /**
     * A missing or blank option yields "voice_translate"; otherwise the value is trimmed, e.g. "
     * live " gives "live".
     */
    String mode() {
        String mode = optionValue(MODE_KEY);
        return TokenResolver.isBlank(mode) ? "voice_translate" : mode.trim();
    }

    /**
     * Without the option the count covers 240 ms: 20 ms frames give 240 / 20 = 12, 40 ms frames
     * give 6, and a frameMs of 0 is treated as 1, giving 240. A set option is trimmed and parsed,
     * negatives become 0, and text that is not an integer falls back to 12.
     */
    int stopSilenceFrames(int frameMs) {
        String raw = optionValue(STOP_SILENCE_FRAMES_KEY);
        if (TokenResolver.isBlank(raw)) {
            return Math.max(1, 240 / Math.max(1, frameMs));
        }
        try {
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return DEFAULT_STOP_SILENCE_FRAMES;
        }
    }

    /**
     * Unknown-host failures, as judged by NetworkErrors, are tagged DNS, and everything else is
     * tagged TRANSPORT.
     */
    static void reportError(VoiceTranslateListener voiceCallback, Throwable throwable) {
        ErrorKind kind = NetworkErrors.isUnknownHostError(throwable)
                ? ErrorKind.DNS
                : ErrorKind.TRANSPORT;
        voiceCallback.onErrorKind(throwable, kind);
    }

    /**
     * Returns null when the map is null, empty or lacks the key, so callers treat null like blank.
     */
    private String optionValue(String key) {
        Map<String, String> options = config.getOptions();
        return options != null && !options.isEmpty() ? options.get(key) : null;
    }

    /**
     * Matching ignores case and surrounding whitespace: " MP3 " gives "mp3" and "PCM" gives
     * "pcm16". Null, blank or any unknown name gives "opus".
     */
    static String normalizeCodec(String value) {
        if (isBlankText(value)) {
            return CODEC_OPUS;
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if ("mp3".equals(trimmed)) {
            return "mp3";
        }
        if ("pcm16".equals(trimmed) || "pcm".equals(trimmed)) {
            return "pcm16";
        }
        return CODEC_OPUS;
    }

    /**
     * Only "mp3" maps to MP3; "pcm16", "opus" and every unrecognized value map to PCM_16BIT.
     */
    static AudioFormat2 audioFormat(String fmt) {
        String firmOffer = normalizeCodec(fmt);
        switch (firmOffer) {
            case "mp3":
                return AudioFormat2.MP3;
            case "pcm16":
                return AudioFormat2.PCM_16BIT;
            case CODEC_OPUS:
            default:
                return AudioFormat2.PCM_16BIT;
        }
    }

    /**
     * Null and unlisted formats give "opus"; PCM_16BIT and WAV both give "pcm16".
     */
    private static String encodingName(AudioFormat2 format) {
        if (format == null) {
            return CODEC_OPUS;
        }
        switch (format) {
            case PCM_16BIT:
            case WAV:
                return "pcm16";
            case MP3:
                return "mp3";
            default:
                return CODEC_OPUS;
        }
    }

    /**
     * Gives 40 only when the task, trimmed and compared ignoring case, is "audio_video_call"; a
     * null request or task gives 20.
     */
    public static int frameMs(VoiceTranslateConfig request) {
        String task = request == null ? null : request.getTask();
        return task != null && "audio_video_call".equalsIgnoreCase(task.trim())
                ? AUDIO_VIDEO_FRAME_MS
                : DEFAULT_FRAME_MS;
    }

    /**
     * The request, its language lists and its hints are dereferenced directly, so they must be
     * non-null. Any JSONException comes back as an IllegalStateException.
     */
    public static String buildStartPayload(VoiceTranslateConfig request, String mode) {
        try {
            JSONObject root = new JSONObject();
            root.put("type", "start");
            // org.json removes a key when its value is null, so a null mode or task leaves mode or
            // request_id out of the message.
            root.put("mode", mode);
            root.put("request_id", request.getTask());
            root.put("api_version", request.getProtocolVersion());

            JSONObject audio = new JSONObject();
            // The audio block is fixed at opus, 16000 Hz and one channel; only frame_ms varies
            // with the task.
            audio.put("codec", CODEC_OPUS);
            audio.put("sample_rate", SAMPLE_RATE_HZ);
            audio.put("channels", CHANNELS);
            audio.put("frame_ms", frameMs(request));
            root.put("audio", audio);

            // This uses the same task test as frameMs, so when extras appear frames are 40 ms and
            // an ack every 25 frames spans 25 × 40 = 1000 ms.
            if (request.getTask() != null && "audio_video_call".equalsIgnoreCase(request.getTask().trim())) {
                JSONObject extras = new JSONObject();
                extras.put("audio_ack_interval_frames", ACK_INTERVAL_FRAMES);
                root.put("extras", extras);
            }

            JSONObject asr = new JSONObject();
            JSONArray languages = new JSONArray();
            for (LanguageCode language : request.getSourceLanguages()) {
                languages.put(language.getTag());
            }
            asr.put("languages", languages);
            asr.put("diarization", false);
            asr.put("disable_server_vad", request.isNoiseSuppression());
            // Non-empty hints go into both asr and translate as industry_lexicons.
            if (!request.getHints().isEmpty()) {
                asr.put("industry_lexicons", new JSONArray(request.getHints()));
            }
            // All six once-related keys are written together, and only when this flag is on.
            if (request.isLlmCorrectionEnabled()) {
                asr.put("asr_once", true);
                asr.put("once", true);
                asr.put("use_asr_once", false);
                asr.put("recognize_once", false);
                asr.put("recognition_once", false);
                asr.put("mode", "once");
            }
            root.put("asr", asr);

            JSONObject translate = new JSONObject();
            translate.put("enabled", request.isPartialResults());
            translate.put("source", request.getSourceLanguageCode());
            // target is left out for a null target language, while languages is always written,
            // possibly as an empty array.
            if (request.getTargetLanguage() != null) {
                translate.put("target", request.getTargetLanguage().getTag());
            }
            JSONArray targetLanguages = new JSONArray();
            for (LanguageCode language : request.getTargetLanguages()) {
                targetLanguages.put(language.getTag());
            }
            translate.put("languages", targetLanguages);
            translate.put("asr_partial_translate", request.isTtsEnabled());
            if (!request.getHints().isEmpty()) {
                translate.put("industry_lexicons", new JSONArray(request.getHints()));
            }

            // The same flag feeds both translate.asr_partial_translate and this top-level key.
            root.put("translate-partial", request.isTtsEnabled());
            root.put("translate", translate);

            JSONObject tts = new JSONObject();
            tts.put("enabled", request.isFinalOnly());
            tts.put("voice", request.getVadMode());
            tts.put("speed", request.getTtsSpeed());
            tts.put("format", CODEC_OPUS);
            // Each optional TTS field is written only when TokenResolver.isBlank says it is not
            // blank.
            if (!TokenResolver.isBlank(request.getTtsVoice())) {
                tts.put("model", request.getTtsVoice());
            }
            if (!TokenResolver.isBlank(request.getSessionTag())) {
                tts.put("voice_id", request.getSessionTag());
            }
            if (!TokenResolver.isBlank(request.getTtsSpeaker())) {
                tts.put("speaker", request.getTtsSpeaker());
            }
            // Written only when the override is set; the boxed value is unboxed to a plain
            // boolean.
            if (request.getTtsCloneOverride() != null) {
                tts.put("clone", request.getTtsCloneOverride().booleanValue());
            }
            root.put("tts", tts);

            // llm_correction and the s2s block below are added only when their flags are on;
            // otherwise they are absent and never sent as disabled.
            if (request.isEchoCancellation()) {
                JSONObject llmCorrection = new JSONObject();
                llmCorrection.put("enabled", true);
                root.put("llm_correction", llmCorrection);
            }

            if (request.isVadEnabled()) {
                JSONObject s2s = new JSONObject();
                s2s.put("enabled", true);
                s2s.put("source", request.getSourceLanguagePrimary());
                s2s.put("target", request.getTargetLanguagePrimary());
                root.put("s2s", s2s);
            }

            return root.toString();
        } catch (JSONException exception) {
            throw new IllegalStateException("build voice translate start payload failed", exception);
        }
    }

    /**
     * Scans code points with Character.isWhitespace, so null, "" and whitespace-only text count as
     * blank. Unlike String.trim, it treats an em space as whitespace, but not a no-break space.
     */
    static boolean isBlankText(String text) {
        if (text == null) {
            return true;
        }
        for (int index = 0; index < text.length(); ) {
            int currentCodePoint = text.codePointAt(index);
            if (!Character.isWhitespace(currentCodePoint)) {
                return false;
            }
            index += Character.charCount(currentCodePoint);
        }
        return true;
    }

    /**
     * Applies exactly the same whitespace rule as isBlankText.
     */
    static boolean isBlankValue(String text) {
        if (text == null) {
            return true;
        }
        for (int index = 0; index < text.length(); ) {
            int currentCodePoint = text.codePointAt(index);
            if (!Character.isWhitespace(currentCodePoint)) {
                return false;
            }
            index += Character.charCount(currentCodePoint);
        }
        return true;
    }

    /**
     * Uses String.trim, so only characters up to U+0020 are stripped; "  " gives null, but a
     * string of only em spaces is returned unchanged.
     */
    static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** The tag of the first language of the list, or null. */
    static String firstLanguage(java.util.List<LanguageCode> languages) {
        return languages == null || languages.isEmpty() || languages.get(0) == null ? null : languages.get(0).getTag();
    }

    static String newRecordId() {
        return UUID.randomUUID().toString();
    }

    /** Blank, "0" and "-" stand for "no record id". */
    static boolean isPlaceholderId(String id) {
        // isBlankText runs first, which also rules out null before trim is called; " 0 " and " - "
        // match after trimming.
        return isBlankText(id) || "0".equals(id.trim()) || "-".equals(id.trim());
    }

    /**
     * Keeps the first 16 of the 32 hex digits of a random UUID, e.g.
     * 123e4567-e89b-12d3-a456-426614174000 gives 123e4567e89b12d3.
     */
    static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toLowerCase(Locale.ROOT);
    }

    /**
     * Null and JSON null give 0, and numbers are truncated by longValue, so 3.9 gives 3. Other
     * values are trimmed and parsed, and "12.5" or "abc" gives 0.
     */
    static long toLong(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Never returns null: null and JSON null give "", and any other value gives its trimmed string
     * form.
     */
    static String asTrimmedString(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        String trimmed = String.valueOf(value).trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }

    static String asTrimmedText(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        String trimmed = String.valueOf(value).trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }

    /**
     * A blank tag, or any Throwable from the LanguageCode constructor, yields fallback, which may
     * itself be null.
     */
    static LanguageCode parseLanguage(String raw, LanguageCode fallback) {
        if (TokenResolver.isBlank(raw)) {
            return fallback;
        }
        try {
            return new LanguageCode(raw);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public static int pcmBufferBytes() {
        return 15360;
    }

    /**
     * Always 480, whatever frameMs returns for the request.
     */
    public static int frameSamples() {
        return FRAME_SAMPLES_480;
    }

}
