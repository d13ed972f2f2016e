/*
 * Immutable session settings built only through SessionConfigBuilder. The builder collects raw
 * values starting from defaults, and the private constructor normalizes them. It trims strings,
 * swaps blank or out-of-range values for defaults, validates the speaker and TTS interval, and
 * copies the model and tool lists into unmodifiable lists. An invalid ttsSpeaker or a non-positive
 * ttsIntervalMs makes build() throw IllegalArgumentException. The model list is never empty,
 * because the "auto" model fills in when no usable model is given.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.LanguageCode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class SessionConfig {
    public static final String DEFAULT_APP_NAME = "acmeai_live";
    public static final String DEFAULT_API_VERSION = "v1";
    public static final String DEFAULT_MODE = "multimodal_chat";
    public static final String DEFAULT_AUTO = "auto";
    public static final float DEFAULT_SPEED = 1.0f;
    public static final int DEFAULT_SAMPLE_RATE = 24_000;
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 15_000;
    public static final int DEFAULT_READ_TIMEOUT_MS = 15_000;
    public static final int DEFAULT_IDLE_TIMEOUT_MS = 120_000;

    /**
     * The fallback model used when the builder supplies no model with a non-blank tag; every
     * config that needs it shares this one instance.
     */
    private static final LanguageCode DEFAULT_MODEL_INFO = new LanguageCode("auto");

    private final boolean transcribeInput;
    private final boolean enableCompression;
    private final boolean enableTurnDetection;
    private final AudioFormat2 audioFormat;
    private final int sampleRate;
    private final boolean vadEnabled;
    private final boolean debugMode;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int idleTimeoutMs;

    /**
     * Never empty and unmodifiable; see sanitizeModels.
     */
    private final List<LanguageCode> models;
    private final String systemPrompt;
    private final String apiVersion;
    private final String modelName;
    private final String sessionId;
    private final String mode;
    private final String toolChoice;

    /**
     * Nullable: the builder leaves these null unless they are set, and the constructor passes null
     * through unchanged.
     */
    private final Boolean noiseSuppression;
    private final Boolean interruptible;

    private final String region;
    private final String language;
    private final String voiceName;
    private final String ttsSpeaker;
    private final float ttsSpeed;
    /**
     * Nullable values copied without checks; of these three, only ttsIntervalMs is validated.
     */
    private final Integer maxTokens;
    private final Integer ttsIntervalMs;
    private final Integer maxSessionSeconds;

    /**
     * Holds only non-null tools whose hasTitle() returned true, in the builder's order.
     */
    private final List<ChatRequest> tools;

    public static SessionConfigBuilder builder() {
        return new SessionConfigBuilder();
    }

    /**
     * Every field is derived from the builder alone; if normalizeSpeaker or requirePositive
     * throws, no instance is created.
     */
    private SessionConfig(SessionConfigBuilder builder) {
        this.models = sanitizeModels(builder.models);
        this.transcribeInput = builder.transcribeInput;
        this.enableCompression = builder.enableCompression;
        this.enableTurnDetection = builder.enableTurnDetection;
        // builder.audioFormat is never read, so every config gets OGG_OPUS.
        this.audioFormat = AudioFormat2.OGG_OPUS;
        // Zero or negative rates fall back to 24000: 0 gives 24000, while 16000 is kept.
        this.sampleRate = sampleRateOrDefault(builder.sampleRate);
        this.vadEnabled = builder.vadEnabled;
        this.debugMode = builder.debugMode;
        // Zero is kept as a valid timeout and only negative values fall back: -1 gives 15000,
        // while 0 stays 0.
        this.connectTimeoutMs = nonNegativeOr(builder.connectTimeoutMs, DEFAULT_CONNECT_TIMEOUT_MS);
        this.readTimeoutMs = nonNegativeOr(builder.readTimeoutMs, DEFAULT_READ_TIMEOUT_MS);
        this.idleTimeoutMs = nonNegativeOr(builder.idleTimeoutMs, DEFAULT_IDLE_TIMEOUT_MS);
        // systemPrompt, modelName, sessionId, toolChoice, region and voiceName become null when
        // blank, whereas apiVersion, mode and language fall back to defaults instead.
        this.systemPrompt = trimToNull(builder.systemPrompt);
        this.apiVersion = trimOrDefault(builder.apiVersion, DEFAULT_API_VERSION);
        this.modelName = trimToNull(builder.modelName);
        this.sessionId = trimToNull(builder.sessionId);
        this.mode = trimOrDefault(builder.mode, DEFAULT_MODE);
        this.toolChoice = trimToNull(builder.toolChoice);
        this.noiseSuppression = builder.noiseSuppression;
        this.interruptible = builder.interruptible;

        this.region = trimToNull(builder.region);
        this.language = trimOrAuto(builder.language);
        this.voiceName = trimToNull(builder.voiceName);
        this.ttsSpeaker = normalizeSpeaker(builder.ttsSpeaker);
        // Copied as is, with no range check.
        this.ttsSpeed = builder.ttsSpeed;
        this.maxTokens = builder.maxTokens;
        this.ttsIntervalMs = requirePositive(builder.ttsIntervalMs, "ttsIntervalMs");
        this.maxSessionSeconds = builder.maxSessionSeconds;
        this.tools = activeTools(builder.tools);
    }

    /**
     * Drops null tools and untitled tools but keeps the order; a null source gives an empty list.
     * The result is a new unmodifiable list, so later changes to the builder's list do not reach
     * the config.
     */
    private static List<ChatRequest> activeTools(List<ChatRequest> source) {
        ArrayList<ChatRequest> tools = new ArrayList<>();
        if (source != null) {
            for (ChatRequest tool : source) {
                if (tool != null && tool.hasTitle()) {
                    tools.add(tool);
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<ChatRequest>(tools));
    }

    /**
     * Skips null models and models whose tag is null or blank. If nothing remains, including for a
     * null or empty source, the list holds only DEFAULT_MODEL_INFO; for example, [null, a model
     * tagged " "] gives [auto].
     */
    private static List<LanguageCode> sanitizeModels(List<LanguageCode> source) {
        ArrayList<LanguageCode> models = new ArrayList<>();
        if (source != null) {
            for (LanguageCode model : source) {
                if (model == null || model.getTag() == null || model.getTag().isBlank()) {
                    continue;
                }
                models.add(model);
            }
        }
        if (models.isEmpty()) {
            models.add(DEFAULT_MODEL_INFO);
        }
        // The models are copied into a new list before wrapping, so the result cannot be changed
        // through any other reference.
        return Collections.unmodifiableList(new ArrayList<LanguageCode>(models));
    }

    /**
     * Null or blank becomes null; anything else is trimmed, so "  eu  " gives "eu".
     */
    private static String trimToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Same as trimOrDefault with DEFAULT_AUTO, so the language is never null.
     */
    private static String trimOrAuto(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT_AUTO;
        }
        return value.trim();
    }

    private static String trimOrDefault(String value, String defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return value.trim();
    }

    private static int sampleRateOrDefault(int value) {
        if (value > 0) {
            return value;
        }
        return DEFAULT_SAMPLE_RATE;
    }

    private static int nonNegativeOr(int value, int defaultValue) {
        if (value < 0) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Null means unset and passes through. Otherwise the value must be above zero, so 0 or -20
     * throws "ttsIntervalMs must be positive when set".
     */
    private static Integer requirePositive(Integer value, String field) {
        if (value == null) {
            return null;
        }
        if (value <= 0) {
            throw new IllegalArgumentException(field + " must be positive when set");
        }
        return value;
    }

    /**
     * Null or blank gives null. Otherwise the value is matched against male or female in any case
     * and stored lowercase, so " Female " gives "female" and "robot" throws.
     */
    private static String normalizeSpeaker(String value) {
        if (value == null) {
            return null;
        }
        if (value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (!"male".equals(normalized) && !"female".equals(normalized)) {
            throw new IllegalArgumentException("ttsSpeaker must be male/female");
        }
        return normalized;
    }

    public boolean isEnableCompression() {
        return enableCompression;
    }

    public float getTtsSpeed() {
        return ttsSpeed;
    }

    public Integer getMaxSessionSeconds() {
        return maxSessionSeconds;
    }

    public String getTtsSpeaker() {
        return ttsSpeaker;
    }

    public AudioFormat2 getAudioFormat() {
        return audioFormat;
    }

    public boolean isEnableTurnDetection() {
        return enableTurnDetection;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isVadEnabled() {
        return vadEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public int getIdleTimeoutMs() {
        return idleTimeoutMs;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getModelName() {
        return modelName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMode() {
        return mode;
    }

    public String getToolChoice() {
        return toolChoice;
    }

    public Boolean getNoiseSuppression() {
        return noiseSuppression;
    }

    public Boolean getInterruptible() {
        return interruptible;
    }

    public String getRegion() {
        return region;
    }

    public String getLanguage() {
        return language;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Integer getTtsIntervalMs() {
        return ttsIntervalMs;
    }

    /**
     * Returns a read-only view, so callers cannot change the list.
     */
    public List<LanguageCode> getModels() {
        return Collections.unmodifiableList(models);
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public List<ChatRequest> getTools() {
        return Collections.unmodifiableList(tools);
    }

    public boolean isTranscribeInput() {
        return transcribeInput;
    }

    /**
     * A mutable holder of raw values in which no setter validates anything; all normalization and
     * checks happen in build().
     */
    public static final class SessionConfigBuilder {
        private List<LanguageCode> models;
        private boolean transcribeInput = true;
        private boolean enableCompression = false;
        private boolean enableTurnDetection = true;
        private AudioFormat2 audioFormat = AudioFormat2.OGG_OPUS;

        /**
         * These defaults mirror the SessionConfig constants, so an untouched builder gives the
         * same values the constructor would substitute for invalid ones.
         */
        private int sampleRate = SessionConfig.DEFAULT_SAMPLE_RATE;
        private boolean vadEnabled = true;
        private boolean debugMode = false;
        private int connectTimeoutMs = SessionConfig.DEFAULT_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = SessionConfig.DEFAULT_READ_TIMEOUT_MS;
        private int idleTimeoutMs = SessionConfig.DEFAULT_IDLE_TIMEOUT_MS;
        private String apiVersion = SessionConfig.DEFAULT_API_VERSION;
        private String systemPrompt;
        private String modelName;
        private String sessionId;
        private String mode = SessionConfig.DEFAULT_MODE;
        private String toolChoice;
        private Boolean noiseSuppression;
        private Boolean interruptible;
        private String region;
        private String language = SessionConfig.DEFAULT_AUTO;
        private String voiceName;
        private String ttsSpeaker;
        /**
         * Same value as DEFAULT_SPEED, written as a literal.
         */
        private float ttsSpeed = 1.0f;
        private Integer maxTokens;
        private Integer ttsIntervalMs;
        private Integer maxSessionSeconds;
        private List<ChatRequest> tools;

        /**
         * Stores the caller's list reference; build() copies it, so edits made to that list before
         * build() are picked up.
         */
        public SessionConfigBuilder setModels(List<LanguageCode> value) {
            this.models = value;
            return this;
        }

        public SessionConfigBuilder setTranscribeInput(boolean value) {
            this.transcribeInput = value;
            return this;
        }

        public SessionConfigBuilder setEnableCompression(boolean value) {
            this.enableCompression = value;
            return this;
        }

        public SessionConfigBuilder setEnableTurnDetection(boolean value) {
            this.enableTurnDetection = value;
            return this;
        }

        /**
         * The argument is ignored, and the field is always reset to OGG_OPUS.
         */
        public SessionConfigBuilder setAudioFormat(AudioFormat2 value) {
            this.audioFormat = AudioFormat2.OGG_OPUS;
            return this;
        }

        public SessionConfigBuilder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public SessionConfigBuilder setVadEnabled(boolean vadEnabled) {
            this.vadEnabled = vadEnabled;
            return this;
        }

        public SessionConfigBuilder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public SessionConfigBuilder setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public SessionConfigBuilder setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public SessionConfigBuilder setIdleTimeoutMs(int idleTimeoutMs) {
            this.idleTimeoutMs = idleTimeoutMs;
            return this;
        }

        public SessionConfigBuilder setApiVersion(String apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        public SessionConfigBuilder setSystemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        public SessionConfigBuilder setModelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public SessionConfigBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public SessionConfigBuilder setMode(String mode) {
            this.mode = mode;
            return this;
        }

        public SessionConfigBuilder setToolChoice(String toolChoice) {
            this.toolChoice = toolChoice;
            return this;
        }

        public SessionConfigBuilder setNoiseSuppression(Boolean noiseSuppression) {
            this.noiseSuppression = noiseSuppression;
            return this;
        }

        public SessionConfigBuilder setInterruptible(Boolean interruptible) {
            this.interruptible = interruptible;
            return this;
        }

        public SessionConfigBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        public SessionConfigBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public SessionConfigBuilder setVoiceName(String voiceName) {
            this.voiceName = voiceName;
            return this;
        }

        public SessionConfigBuilder setTtsSpeaker(String ttsSpeaker) {
            this.ttsSpeaker = ttsSpeaker;
            return this;
        }

        public SessionConfigBuilder setTtsSpeed(float ttsSpeed) {
            this.ttsSpeed = ttsSpeed;
            return this;
        }

        public SessionConfigBuilder setMaxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public SessionConfigBuilder setTtsIntervalMs(Integer ttsIntervalMs) {
            this.ttsIntervalMs = ttsIntervalMs;
            return this;
        }

        public SessionConfigBuilder setMaxSessionSeconds(Integer maxSessionSeconds) {
            this.maxSessionSeconds = maxSessionSeconds;
            return this;
        }

        public SessionConfigBuilder setTools(List<ChatRequest> tools) {
            this.tools = tools;
            return this;
        }

        /**
         * Each call creates a new config from the builder's current values, so one builder can
         * produce several configs. It throws IllegalArgumentException when speaker or interval
         * validation fails.
         */
        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
