/*
 * Serves as the entry point for realtime interpretation. It checks that input audio is 16 kHz mono
 * 16-bit PCM and builds one OkHttp client with connection logging and custom DNS. For each start
 * call it creates an InterpretationSession, connects it over a WebSocket and wraps it in a
 * GuardedAudioStream. Sessions reach the provider's logger, client, options and endpoint through
 * the static accessors at the end, and release shuts the shared client down through ExecutorUtils.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import http.DnsResolution;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import ai.obdanix.live.GuardedAudioStream;
import ai.obdanix.live.InterpretationListener;
import ai.obdanix.live.RealtimeApi;
import ai.obdanix.live.SimultaneousConfig;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;

import provider.ProviderConfig;
import provider.Releasable;

import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

public final class InterpretProvider implements RealtimeApi, Releasable {
    private final TaggedLogger log = TaggedLogger.forClass(InterpretProvider.class);
    private final ProviderConfig config;
    private final TokenResolver resolver;
    private final OkHttpClient httpClient;
    private static final String voiceKey = "telmeza.interpret.tts.voice";
    private static final String formatKey = "telmeza.interpret.tts.format";
    private static final String silenceFramesKey = "telmeza.interpret.finishSilenceFrames";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int FRAME_MS = 20;
    private static final int FRAME_SAMPLES = 320;
    /**
     * Bytes in one frame: 320 samples × 2 bytes × 1 channel = 640, which is 20 ms of audio at 16
     * kHz.
     */
    private static final int FRAME_BYTES = (FRAME_SAMPLES * 2) * CHANNELS;
    /**
     * Frame header size: 1 type byte + 4-byte counter + 8-byte timestamp = 13 bytes.
     */
    private static final int HEADER_SIZE = 13;
    /**
     * Cap on frames held while the socket is not open; at 20 ms each, 80 frames hold 1.6 s of
     * audio.
     */
    private static final int MAX_PENDING = 80;
    private static final int DEFAULT_SILENCE_FRAMES = 200;
    private static final int HOLD_SECONDS = 120;
    private static final byte FRAME_TYPE_AUDIO = 0;
    private static final byte FRAME_TYPE_END = 1;
    /**
     * Reports true in every case, because isEnabled returns a constant.
     */
    public static boolean isSupported() {
        return isEnabled();
    }

    public static void initialize() {
        initializeHook();
    }

    public static void teardown() {
        teardownHook();
    }

    public InterpretProvider(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    /**
     * The client built here is shared by every session this provider starts. Each call gets an
     * event listener, and a network interceptor logs under the interpretation tag. Host lookups go
     * through DnsResolution.
     */
    public InterpretProvider(ProviderConfig config, TokenResolver resolver) {
        Objects.requireNonNull(config, "config cannot be null");
        this.config = config;
        Objects.requireNonNull(resolver, "resolver cannot be null");
        this.resolver = resolver;
        this.httpClient = new OkHttpClient.Builder()
                .eventListenerFactory(call -> new WsEventLogger(log, "interpretation"))
                .dns(DnsResolution::resolve)
                .addNetworkInterceptor(new WsTcpLogInterceptor(log, "interpretation"))
                .build();
    }

    @Override
    public GuardedAudioStream start(SimultaneousConfig request, InterpretationListener callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        validateFormat(request.getRecognitionConfig().getAudioFormat());
        InterpretationSession session;
        try {
            session = new InterpretationSession(this, request, callback);
        } catch (OpusException e) {
            callback.onError(e);
            return new GuardedAudioStream(new ErrorStream(3), new RecordingStateSupplier(), new ActionTask(0), new ActionTask(1));
        }
        try {
            InterpretationSession.connect(session);
        } catch (Throwable t) {
            session.fail(t);
            return new GuardedAudioStream(new ErrorStream(3), new FlagSupplier(0, session), new ActionRunnable(session, 0), new ActionRunnable(session, 1));
        }
        return new GuardedAudioStream(session, new FlagSupplier(0, session), new ActionRunnable(session, 0), new ActionRunnable(session, 1));
    }

    private static boolean isEnabled() {
        return true;
    }

    private static void teardownHook() {
    }

    private static void initializeHook() {
    }

    /**
     * Returns null when the options are missing or empty and for an absent key; callers treat null
     * and blank alike through isBlank.
     */
    private String lookupConfig(String key) {
        Map<String, String> options = config.getOptions();
        if (options == null || options.isEmpty()) {
            return null;
        }
        return options.get(key);
    }

    private static boolean isBlankText(String value) {
        return TokenResolver.isBlank(value);
    }

    private String resolveBaseUrl() {
        return resolver.endpointFor(ApiService.INTERPRET);
    }

    private String resolveSocketUrl() {
        return resolver.resolveToken(ApiService.INTERPRET);
    }

    /**
     * The checks run in order: rate, then channels, then encoding, so only the first mismatch is
     * reported. For example, a 48000 Hz spec fails on the rate check, and the rate appears in the
     * message.
     */
    private void validateFormat(AudioSpec format) {
        if (format == null) {
            throw new IllegalArgumentException("audioFormat cannot be null");
        }
        if (format.getSampleRateHz() != 16000) {
            throw new IllegalArgumentException("Northwind interpret requires 16kHz PCM, got " + format.getSampleRateHz());
        }
        if (format.getChannelCount() != 1) {
            throw new IllegalArgumentException("Northwind interpret requires mono audio");
        }
        if (format.getEncoding() != AudioFormat2.PCM_16BIT) {
            throw new IllegalArgumentException("Northwind interpret requires PCM_16BIT audio");
        }
    }

    @Override
    public void release() {
        ExecutorUtils.shutdown(httpClient);
    }

    /**
     * These static accessors give InterpretationSession, in the same package, access to this
     * provider's private logger, client, options and URLs.
     */
    public static final TaggedLogger logger(InterpretProvider instance) {
        return instance.log;
    }

    public static final OkHttpClient client(InterpretProvider instance) {
        return instance.httpClient;
    }

    public static final String readConfig(InterpretProvider instance, String key) {
        return instance.lookupConfig(key);
    }

    public static final String baseUrlOf(InterpretProvider instance) {
        return instance.resolveBaseUrl();
    }

    public static final String socketUrlOf(InterpretProvider instance) {
        return instance.resolveSocketUrl();
    }

    public static final boolean isBlank(String value) {
        return isBlankText(value);
    }
}
