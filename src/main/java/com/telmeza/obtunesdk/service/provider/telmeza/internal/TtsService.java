/*
 * Text-to-speech provider. open first validates the output format, then tries to hand the request
 * to a prewarmed TtsSession kept by prepare; if none matches, it connects a new session that
 * reports to the caller's listener. The prewarmed session lives in activeSession and is guarded by
 * lock; speaking holds the synthesis that stop should close. listVoices runs on its own thread: it
 * turns the TTS endpoint into an HTTP base, adds the voices path and query, and sends the request
 * with auth headers. It then parses the JSON, which may come in several shapes. The static
 * accessors give TtsSession and other code in the package access to the service's private state.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import app.logging.TaggedLogger;
import http.DnsResolution;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.media.ProxyAdapter;


import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.SentenceTiming;
import ai.obdanix.protocol.SentenceTimings;
import ai.obdanix.protocol.SpeechSynthesisRequest;
import ai.obdanix.protocol.VoiceConfig;
import sdk.api.StateObserver;
import sdk.api.SynthesisListener;
import sdk.api.SynthesisProvider;

import provider.ProviderConfig;
import provider.Releasable;

import http.HttpClient;
import http.HttpRequest;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TTS provider that synthesizes over short-lived WebSocket connections and lists voices over HTTP.
 * At most one prewarmed connection is kept for a later matching request to claim.
 */
public final class TtsService implements SynthesisProvider, Releasable {

    /** Option key for the preferred voice. */
    private static final String VOICE_KEY = "telmeza.tts.voice";
    private static final String FORMAT_KEY = "telmeza.tts.format";
    /**
     * The configured speaker counts only when it is "female" or "male", compared after trimming
     * and without regard to case.
     */
    private static final String SPEAKER_KEY = "telmeza.tts.speaker";
    /**
     * The voice used when the option is not set; TtsSession also replaces a request voice of
     * "auto" with the configured voice setting.
     */
    private static final String AUTO_VOICE = "auto";
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int EVENT_LOG_LINE = 13;
    private static final int DEFAULT_CHANNELS = 1;

    private static final byte AUDIO_FRAME_TYPE = 0x01;
    private static final String CODEC_OPUS = "opus";
    private static final String VOICES_PATH = "/v1/tts/voices";

    private final ProviderConfig config;
    private final TokenResolver resolver;
    private final TaggedLogger logger = TaggedLogger.forClass(TtsService.class);

    /**
     * Carries both the synthesis WebSockets and the health-check call in prewarmRoute; voice
     * listing uses httpClient instead.
     */
    private final OkHttpClient okHttp;
    private final HttpClient httpClient = HttpClient.create(
            10000,
            20000
    );

    /**
     * Lets only one prewarmRoute health check start at a time; this class clears it only on the
     * early-exit paths.
     */
    private final AtomicBoolean prewarmBusy = new AtomicBoolean(false);

    /**
     * Delay after which prepare schedules the expiry task for a prewarmed session: 60000 ms, which
     * is 60 s.
     */
    private static final long PREWARM_TTL_MS = 60000L;

    /** At most one un-claimed prewarmed connection; a new prewarm replaces (and
     *  closes) the previous one.
    */
    private final Object lock = new Object();
    /**
     * A daemon timer, so a pending expiry task does not keep the JVM running.
     */
    private final Timer prewarmTimer = new Timer("obtune-tts-prewarm", true);
    /**
     * Written only while lock is held in open, prepare, stop and release.
     */
    private TtsSession activeSession;
    /** The synthesis last started by open, until stop closes it. */
    private volatile TtsSession speaking;

    public TtsService(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    public TtsService(ProviderConfig config, TokenResolver resolver) {
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        // Each call gets its own event logger, host names are resolved through DnsResolution, and
        // only HTTP/1.1 is offered, since a WebSocket upgrade runs over HTTP/1.1.
        this.okHttp = new OkHttpClient.Builder()
                .eventListenerFactory(call -> new WsEventLogger(logger, "speech_synthesis"))
                .dns(DnsResolution::resolve)
                .addNetworkInterceptor(new WsTcpLogInterceptor(logger, "speech_synthesis"))
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
    }

    // ── helpers ───────────────────────────────────────────────
    private static final int MAX_LOG_LINE = 120;

    private String buildVoicesUrl(VoiceConfig voiceConfig) {
        final String ttsUrl = resolver.endpointFor(ApiService.TTS);
        if (TokenResolver.isBlank(ttsUrl)) {
            throw new IllegalStateException("Acme TTS url unavailable");
        }
        String base = toHttpBase(ttsUrl);
        StringBuilder sb = new StringBuilder(joinPath(base, VOICES_PATH));
        boolean hasQuery = false;
        hasQuery = appendQuery(sb, hasQuery, "model", voiceConfig.getModel());
        hasQuery = appendQuery(sb, hasQuery, "language", voiceConfig.getVoice());
        hasQuery = appendQuery(sb, hasQuery, "display_language", voiceConfig.getInstructions());
        appendQuery(sb, hasQuery, "gender", voiceConfig.getGender());
        return sb.toString();
    }

    private String toHttpBase(String endpoint) {
        String normalized = endpoint.trim();
        if (normalized.startsWith("wss://")) {
            normalized = "https://" + normalized.substring(6);
        } else if (normalized.startsWith("ws://")) {
            normalized = "http://" + normalized.substring(5);
        }
        try {
            URI uri = new URI(normalized);
            URI schemeAuthority = new URI(uri.getScheme(), uri.getAuthority(), null, null, null);
            return schemeAuthority.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to resolve TTS voices url from: " + endpoint, e);
        }
    }

    private String joinPath(String baseUrl, String path) {
        // Only one trailing slash is removed before the path is added.
        if (baseUrl.endsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1) + path;
        }
        return baseUrl + path;
    }

    /**
     * Returns whether the query has begun, so the first parameter gets '?' and the later ones get
     * '&'. Values are trimmed and encoded as UTF-8 form data, so a space becomes '+'.
     */
    private boolean appendQuery(StringBuilder sb, boolean hasQuery, String key, String value) {
        if (TokenResolver.isBlank(value)) {
            return hasQuery;
        }
        sb.append(hasQuery ? '&' : '?');
        sb.append(key).append('=').append(urlEncode(value.trim()));
        return true;
    }

    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }

    public static void fetchVoicesFor(TtsService service, VoiceConfig voiceConfig, StateObserver callback) {
        service.fetchVoices(voiceConfig, callback);
    }

    public static TaggedLogger loggerOf(TtsService service) {
        return service.logger;
    }

    public static TtsSession prewarmSessionOf(TtsService service) {
        return service.activeSession;
    }

    public static Object lockOf(TtsService service) {
        return service.lock;
    }

    public static TokenResolver resolverOf(TtsService service) {
        return service.resolver;
    }

    public static AtomicBoolean routePrewarmBusyOf(TtsService service) {
        return service.prewarmBusy;
    }

    public static OkHttpClient httpClientOf(TtsService service) {
        return service.okHttp;
    }

    public static void clearPrewarmSession(TtsService service) {
        service.activeSession = null;
    }

    public static String speakerSettingOf(TtsService service) {
        return service.speakerSetting();
    }

    public static String voiceSettingOf(TtsService service) {
        return service.voiceSetting();
    }

    private LinkedHashMap<String, String> authHeaders() {
        final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        // The Authorization header is added only when a token resolves; Accept is always sent.
        final String token = resolver.resolveToken(ApiService.TTS);
        if (!TokenResolver.isBlank(token)) { headers.put("Authorization", "Bearer " + token.trim()); }
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Exactly one callback method ends a normal run, but an exception thrown by onEvent itself is
     * also caught and passed to onError.
     */
    private void fetchVoices(VoiceConfig voiceConfig, StateObserver callback) {
        try {
            final String url = buildVoicesUrl(voiceConfig);
            final String body = httpClient.send(HttpRequest.get(url).headers(authHeaders()).build()).string();
            final SentenceTimings timings = parseVoicesResponse(body, voiceConfig);
            callback.onEvent(timings);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * Mono is always required. MP3 is accepted at any sample rate, while PCM_16BIT and WAV also
     * need a sample rate above zero; for example, PCM_16BIT at 0 Hz is rejected.
     */
    private void validateOutputFormat(AudioSpec requested) {
        if (requested == null) throw new IllegalArgumentException("outputFormat cannot be null");
        if (requested.getChannelCount() != DEFAULT_CHANNELS)
            throw new IllegalArgumentException("Acme TTS requires mono audio");
        AudioFormat2 encoding = requested.getEncoding();
        if (encoding != AudioFormat2.PCM_16BIT
                && encoding != AudioFormat2.WAV) {
            if (encoding != AudioFormat2.MP3) {
                throw new IllegalArgumentException("Acme TTS supports PCM_16BIT/WAV or MP3 output");
            }
            return;
        }
        if (requested.getSampleRateHz() <= 0)
            throw new IllegalArgumentException("Acme TTS requires a positive PCM sample rate");
    }

    private String configValue(String key) {
        // A null or empty options map gives null; a value that is not a String would fail the cast
        // with ClassCastException.
        return config.getOptions() == null || config.getOptions().isEmpty() ? null : (String) config.getOptions().get(key);
    }

    private String speakerSetting() {
        String configured = configValue(SPEAKER_KEY);
        if (!TokenResolver.isBlank(configured)) {
            configured = configured.trim().toLowerCase(Locale.ROOT);
            // For example, " Male " gives "male"; any other non-blank value gives null, as if
            // nothing were configured.
            if ("female".equals(configured) || "male".equals(configured) == true) return configured;
        }
        return null;
    }

    private String voiceSetting() {
        String configured = configValue(VOICE_KEY);
        return TokenResolver.isBlank(configured) ? AUTO_VOICE : configured.trim();
    }

    // ── synth ─────────────────────────────────────────────────
    @Override
    public void open(SpeechSynthesisRequest request, SynthesisListener callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        validateOutputFormat(request.getOutputFormat());

        TtsSession claimed = null;
        // The claim happens under lock so that prepare, stop or release cannot replace or close
        // activeSession while it is being handed over.
        synchronized (TtsService.this.lock) {
            if (activeSession != null && TtsSession.claimPrepared(activeSession, request, callback)) {
                claimed = activeSession;
                activeSession = null;
            }
        }
        // speaking is set before the early return so that stop can also close a claimed session.
        speaking = claimed;
        if (claimed != null) return;   // the prepared connection speaks now; its result lands via the claimed session's callback

        final TtsSession session = new TtsSession(this, request, callback,false);
        speaking = session;
        // A connect failure is reported through session.fail, which sends onError to this callback
        // and closes any socket.
        try { TtsSession.connect(session); } catch (Throwable t) { session.fail(t); }
    }

    public void prewarmRoute() {
        // Returns at once while an earlier health check is still marked busy.
        if (!prewarmBusy.compareAndSet(false, true)) return;
        final String healthUrl;
        try {
            final String endpoint = resolver.endpointFor(ApiService.TTS);
            if (TokenResolver.isBlank(endpoint)) {
                prewarmBusy.set(false);
                return;
            }
            healthUrl = joinPath(toHttpBase(endpoint), "/v1/health");
        } catch (Throwable t) {
            prewarmBusy.set(false);
            logger.debug("tts route prewarm skipped: " + t.getMessage());
            return;
        }
        logger.info("tts_route_prewarm_begin endpoint=" + healthUrl);
        // The GET runs asynchronously; prewarmBusy stays set after a successful enqueue.
        okHttp.newCall(new Request.Builder().url(healthUrl).get().build())
                .enqueue(new ProxyAdapter(0x06, this));
    }

    @Override
    public void prepare(SpeechSynthesisRequest request) {
        Objects.requireNonNull(request, "request cannot be null");
        validateOutputFormat(request.getOutputFormat());
        synchronized (TtsService.this.lock) {
            // A live prewarm that already matches is kept, so calling prepare again with the same
            // settings does not reconnect.
            if (activeSession != null && activeSession.prewarm
                    && !activeSession.finished.get()
                    && activeSession.matchesRequest(request)) return;
            if (activeSession != null) { activeSession.closeSocket(1000, "replace_prewarm"); }
            // The prewarm session has no callback, so a failure before it is claimed notifies
            // nobody and only closes its socket.
            final TtsSession session = new TtsSession(this, request, null, true);
            activeSession = session;
            try {
                TtsSession.connect(session);
                // The expiry task is scheduled only after connect returns. After release has
                // cancelled the timer, schedule throws, and the catch below clears the session and
                // fails it.
                prewarmTimer.schedule(new TtsConnectionExpiryTask(this, session), PREWARM_TTL_MS);
            } catch (Throwable t) { activeSession = null; session.fail(t); }
        }
    }

    /** Closes the prepared connection and the synthesis in progress with 1000 "stop". */
    @Override
    public void stop() {
        synchronized (TtsService.this.lock) {
            if (activeSession != null) { activeSession.closeSocket(1000, "stop"); activeSession = null; }
        }
        // speaking is read and cleared before closing, and a session that has already finished is
        // not closed again.
        final TtsSession current = speaking;
        speaking = null;
        if (current != null && !current.finished.get()) current.closeSocket(1000, "stop");
    }

    @Override
    public void listVoices(VoiceConfig voiceConfig, StateObserver callback) {
        Objects.requireNonNull(voiceConfig, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        // Starts a new non-daemon thread for each call, and the callback runs on that thread.
        final Thread thread = new Thread(() -> fetchVoicesFor(TtsService.this, voiceConfig, callback),"acme-tts-voices");
        thread.start();
    }

    @Override
    public void release() {
        // Only the prewarmed session is closed here; release does not touch speaking.
        synchronized (TtsService.this.lock) { if (activeSession!= null) { activeSession.closeSocket(1000, "release"); activeSession = null; } }
        prewarmTimer.cancel();
        ExecutorUtils.shutdown(okHttp);
    }
    /**
     * Looks for the list under top-level "items", "voices", "data" or "result" (as arrays), and
     * then under a "data" object's "items", "voices" or "list". For example,
     * {"data":{"list":[…],"total":5}} gives total 5. With no "total", the number of parsed voices
     * is used.
     */
    private SentenceTimings parseVoicesResponse(String body, VoiceConfig voiceConfig) {
        if (TokenResolver.isBlank(body)) {
            throw new IllegalStateException("TTS voices response body is empty");
        }
        try {
            final JSONObject root = new JSONObject(body);
            int total = root.optInt("total", -1);
            JSONArray voices = firstNonNull(
                    root.optJSONArray("items"),
                    root.optJSONArray("voices"),
                    root.optJSONArray("data"),
                    root.optJSONArray("result")
            );
            if (voices == null && root.optJSONObject("data") != null) {
                final JSONObject data = root.optJSONObject("data");
                voices = firstNonNull(data.optJSONArray("items"), data.optJSONArray("voices"), data.optJSONArray("list"));
                if (total < 0) { total = data.optInt("total", -1); }
            }
            final List<SentenceTiming> parsed = parseVoices(voices, voiceConfig);
            if (total < 0) { total = parsed.size(); }
            return new SentenceTimings(total, parsed, body);
        } catch (JSONException e) {
            throw new IllegalStateException("TTS voices response is not valid JSON", e);
        }
    }

    private JSONArray firstNonNull(JSONArray... arrays) {
        if (arrays == null) {
            return null;
        }
        for (JSONArray array : arrays) {
            if (array != null) {
                return array;
            }
        }
        return null;
    }

    /**
     * Entries that are not objects, or that have no id in voice_id, voice, id or name, are
     * skipped. Model, language and gender fall back to the values in voiceConfig, and the display
     * name falls back to the id.
     */
    private List<SentenceTiming> parseVoices(JSONArray array, VoiceConfig voiceConfig) {
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }
        final List<SentenceTiming> voices = new ArrayList<SentenceTiming>();
for (int i = 0; i < array.length(); i++) {
    final JSONObject item = array.optJSONObject(i);
    if (item == null) {
        continue;
    }
    final String voicevoiceId = firstNonBlank(item.optString("voice_id", null), item.optString("voice", null), item.optString("id", null), item.optString("name", null));
    if (TokenResolver.isBlank(voicevoiceId)) {
        continue;
    }
    final String voice = firstNonBlank(item.optString("name", null), item.optString("display_name", null), item.optString("title", null), voicevoiceId);
    final String model = firstNonBlank(item.optString("model", null), voiceConfig.getModel());
    final String language = firstNonBlank(item.optString("language", null), item.optString("lang", null), voiceConfig.getVoice());
    final String gender = firstNonBlank(item.optString("gender", null), voiceConfig.getGender());
    final String description = firstNonBlank(item.optString("style", null), item.optString("description", null), item.optString("desc", null));
    voices.add(new SentenceTiming(voicevoiceId, voice, model, language, gender, description));
}
return voices;
    }

    /**
     * Returns the first non-blank value, trimmed, or null when there is none.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TokenResolver.isBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }
    private String codecName(AudioFormat2 encoding) {
        // Every encoding other than MP3 maps to "pcm16".
        return encoding == AudioFormat2.MP3 ? "mp3" : "pcm16";
    }

}
