/*
 * Immutable, validated settings for a speech intent-recognition session, created through
 * RecognitionConfigBuilder and turned into a SessionConfig by toRequest. The builder stores raw
 * values without checks. build() passes the builder to the private constructor, which reads each
 * value through the builder's static accessors and normalizes it. Blank strings fall back to
 * defaults or null, negative durations fall back to defaults, an empty language list becomes
 * "auto", and hint lists are filtered and frozen. An invalid speaker or time-zone offset surfaces
 * as IllegalArgumentException from build(), not from the setters.
 */
package app.intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ai.obdanix.live.ChatRequest;
import ai.obdanix.live.SessionConfig;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.LanguageCode;

public final class IntentRecognitionConfig {
    /**
     * Serves both as the builder's default endpoint name and as the constructor's fallback when
     * that name is blank.
     */
    public static final String SERVICE_NAME = "intent_recognition";
    private final List<LanguageCode> languages;
    private final boolean punctuation;
    private final boolean profanityFilter;
    private final String transcriptionMode;
    private final String ttsSpeaker;
    private final float speakingRate;
    private final boolean vadEnabled;
    private final boolean noiseSuppression;
    private final String voiceProfile;
    /**
     * Boxed, but the constructor always stores a value here: a null from the builder is replaced
     * by the system zone offset.
     */
    private final Integer tzOffsetMinutes;
    private final List<PhraseHints> phraseHints;
    /**
     * emitPartials and saveAudio stay nullable; null passes through to toRequest unchanged rather
     * than being defaulted.
     */
    private final Boolean emitPartials;
    private final Boolean saveAudio;
    private final String apiVersion;
    private final String endpointName;
    private final int initialSilenceMs;
    private final int endSilenceMs;
    private final int maxDurationMs;

    /**
     * Fields are derived in declaration order. If the speaker or offset check throws, no instance
     * is created, so a half-normalized config never escapes.
     */
    private IntentRecognitionConfig(RecognitionConfigBuilder builder) {
        this.languages = filterLanguages(RecognitionConfigBuilder.getLanguages(builder));
        this.punctuation = RecognitionConfigBuilder.isPunctuationEnabled(builder);
        this.profanityFilter = RecognitionConfigBuilder.isProfanityFilterEnabled(builder);
        this.transcriptionMode = trimOrDefault(RecognitionConfigBuilder.getTranscriptionMode(builder), "auto");
        this.ttsSpeaker = normalizeSpeaker(RecognitionConfigBuilder.getTtsSpeaker(builder));
        // speakingRate is copied without any range check.
        this.speakingRate = RecognitionConfigBuilder.getSpeakingRate(builder);
        this.vadEnabled = RecognitionConfigBuilder.isVadEnabled(builder);
        this.noiseSuppression = RecognitionConfigBuilder.isNoiseSuppressionEnabled(builder);
        this.voiceProfile = trimOrNull(RecognitionConfigBuilder.getVoiceProfile(builder));
        this.tzOffsetMinutes = tzOffsetOrDefault(RecognitionConfigBuilder.getTzOffsetMinutes(builder));
        this.phraseHints = filterActivePhrases(RecognitionConfigBuilder.getPhraseHints(builder));
        this.emitPartials = RecognitionConfigBuilder.getEmitPartials(builder);
        this.saveAudio = RecognitionConfigBuilder.getSaveAudio(builder);
        this.apiVersion = trimOrDefault(RecognitionConfigBuilder.getApiVersion(builder), "v1");
        this.endpointName = trimOrDefault(RecognitionConfigBuilder.getEndpointName(builder), SERVICE_NAME);
        // Zero is kept as a valid duration. Only negatives, e.g. -1, fall back to 15000 here, and
        // to 120000 for the maximum duration.
        this.initialSilenceMs = valueOrDefault(RecognitionConfigBuilder.getInitialSilenceMs(builder), 15000);
        this.endSilenceMs = valueOrDefault(RecognitionConfigBuilder.getEndSilenceMs(builder), 15000);
        this.maxDurationMs = valueOrDefault(RecognitionConfigBuilder.getMaxDurationMs(builder), 120000);
    }

    /**
     * A null offset takes the current system offset. The result, given or defaulted, must lie
     * within -720 to 840 inclusive, so 330 passes and 900 throws. A default zone outside that
     * range also makes build() throw.
     */
    private static int tzOffsetOrDefault(Integer offset) {
        int value = offset == null ? defaultTzOffsetMinutes() : offset.intValue();
        if (value < -720 || value > 840) {
            throw new IllegalArgumentException("tzOffsetMinutes must be between -720 and 840");
        }
        return value;
    }

    public static RecognitionConfigBuilder builder() {
        return new RecognitionConfigBuilder();
    }

    /**
     * The offset is read at the current instant, so it includes daylight saving where that
     * applies. Integer division truncates toward zero: 19800000 ms gives 330, and -12600000 ms
     * gives -210.
     */
    public static int defaultTzOffsetMinutes() {
        TimeZone zone = TimeZone.getDefault();
        int offsetMs = zone.getOffset(System.currentTimeMillis());
        return offsetMs / (60 * 1000);
    }

    /**
     * Treats a null list as empty and drops null hints and hints whose hasText is false. The copy
     * means later changes to the builder's list do not reach this config.
     */
    private static List<PhraseHints> filterActivePhrases(List<PhraseHints> phrase) {
        List<PhraseHints> filtered = new ArrayList<>();
        if (phrase != null) {
            for (PhraseHints hint : phrase) {
                if (hint != null && hint.hasText()) {
                    filtered.add(hint);
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(filtered));
    }

    /**
     * Keeps languages whose tag has at least one non-whitespace code point. If none survive,
     * including for a null list, the result is the single tag "auto"; for example, [null, a tag of
     * "  "] gives ["auto"].
     */
    private static List<LanguageCode> filterLanguages(List<LanguageCode> languages) {
        List<LanguageCode> filtered = new ArrayList<>();
        if (languages != null) {
            for (LanguageCode language : languages) {
                if (language != null && charSequenceHasAny(language.getTag())) {
                    filtered.add(language);
                }
            }
        }
        if (filtered.isEmpty()) {
            filtered.add(new LanguageCode("auto"));
        }
        return Collections.unmodifiableList(new ArrayList<>(filtered));
    }

    private static String trimOrNull(String value) {
        if (charSequenceHasAny(value)) {
            return value.trim();
        }
        return null;
    }

    /**
     * Walks the string by code point, so a surrogate pair is tested as one character. Returns true
     * at the first non-whitespace code point, and false for null, empty or all-whitespace text.
     */
    private static boolean charSequenceHasAny(String text) {
        if (text == null)
            return false;
        int length = text.length();
        int offset = 0;
        while (offset < length) {
            int codePoint = text.codePointAt(offset);
            if (!Character.isWhitespace(codePoint))
                return true;
            offset += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * For example, "  v2 " yields "v2", while "   " or null yields the fallback.
     */
    private static String trimOrDefault(String value, String fallback) {
        String trimmed = trimOrNull(value);
        return trimmed == null ? fallback : trimmed;
    }

    /**
     * Blank or null means no speaker is set. Otherwise the match ignores case under Locale.ROOT,
     * so " Female " becomes "female", and any other value throws.
     */
    private static String normalizeSpeaker(String speaker) {
        String trimmed = trimOrNull(speaker);
        if (trimmed == null) {
            return null;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if ("male".equals(lower) || "female".equals(lower)) {
            return lower;
        }
        throw new IllegalArgumentException("ttsSpeaker must be male/female");
    }

    /**
     * A negative value means unset; 0 is returned as given.
     */
    private static int valueOrDefault(int value, int fallback) {
        return value < 0 ? fallback : value;
    }

    /**
     * Each phrase hint becomes a ChatRequest built from its six fields, and the list goes to
     * setTools. Compression, turn detection and OGG_OPUS audio are fixed here whatever the config
     * holds; each remaining field is passed to one setter, as listed.
     */
    public SessionConfig toRequest() {
        List<ChatRequest> requests = new ArrayList<>();
        for (PhraseHints hints : this.phraseHints) {
            requests.add(new ChatRequest(hints.getText(), hints.getAlternate(), hints.getContext(), hints.getLabel(),
                    hints.getPhrases(), hints.getBoosted()));
        }
        return SessionConfig.builder()
                .setModels(this.languages)
                .setTranscribeInput(this.punctuation)
                .setEnableCompression(true)
                .setEnableTurnDetection(true)
                .setAudioFormat(AudioFormat2.OGG_OPUS)
                .setLanguage(this.transcriptionMode)
                .setTtsSpeaker(this.ttsSpeaker)
                .setTtsSpeed(this.speakingRate)
                .setVadEnabled(this.vadEnabled)
                .setDebugMode(this.noiseSuppression)
                .setVoiceName(this.voiceProfile)
                .setMaxSessionSeconds(this.tzOffsetMinutes)
                .setTools(requests)
                .setNoiseSuppression(this.emitPartials)
                .setInterruptible(this.saveAudio)
                .setApiVersion(this.apiVersion)
                .setMode(this.endpointName)
                .setConnectTimeoutMs(this.initialSilenceMs)
                .setReadTimeoutMs(this.endSilenceMs)
                .setIdleTimeoutMs(this.maxDurationMs)
                .build();
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    /**
     * languages is already unmodifiable, so this wrapper only adds another read-only view.
     */
    public List<LanguageCode> getLanguages() {
        return Collections.unmodifiableList(this.languages);
    }

    public int getInitialSilenceMs() {
        return this.initialSilenceMs;
    }

    public Boolean getSaveAudio() {
        return this.saveAudio;
    }

    public List<PhraseHints> getPhraseHints() {
        return Collections.unmodifiableList(this.phraseHints);
    }

    public int getMaxDurationMs() {
        return this.maxDurationMs;
    }

    public String getEndpointName() {
        return this.endpointName;
    }

    public int getEndSilenceMs() {
        return this.endSilenceMs;
    }

    public String getVoiceProfile() {
        return this.voiceProfile;
    }

    public Boolean getEmitPartials() {
        return this.emitPartials;
    }

    public String getTtsSpeaker() {
        return this.ttsSpeaker;
    }

    public float getSpeakingRate() {
        return this.speakingRate;
    }

    public String getTranscriptionMode() {
        return this.transcriptionMode;
    }

    public Integer getTzOffsetMinutes() {
        return this.tzOffsetMinutes;
    }

    public boolean isPunctuationEnabled() {
        return this.punctuation;
    }

    public boolean isVadEnabled() {
        return this.vadEnabled;
    }

    public boolean isNoiseSuppressionEnabled() {
        return this.noiseSuppression;
    }

    public boolean isProfanityFilterEnabled() {
        return this.profanityFilter;
    }

    /**
     * Mutable holder whose defaults match the constructor's fallbacks. One builder can call
     * build() many times, because each build copies the lists it reads.
     */
    public static final class RecognitionConfigBuilder {
        private List<LanguageCode> languages;
        private boolean punctuation = true;
        private boolean profanityFilter = true;
        private String transcriptionMode = "auto";
        private String ttsSpeaker;
        private float speakingRate = 1.0f;
        private boolean vadEnabled = true;
        private boolean noiseSuppression = true;
        private String voiceProfile;
        private Integer tzOffsetMinutes;
        private List<PhraseHints> phraseHints;
        private Boolean emitPartials;
        private Boolean saveAudio;
        private String apiVersion = "v1";
        private String endpointName = IntentRecognitionConfig.SERVICE_NAME;
        private int initialSilenceMs = 15000;
        private int endSilenceMs = 15000;
        private int maxDurationMs = 120000;

        /**
         * These static accessors let the outer constructor read the builder's fields; they return
         * raw values, including the caller's own list instances.
         */
        public static String getApiVersion(RecognitionConfigBuilder context) {
            return context.apiVersion;
        }

        public static List getLanguages(RecognitionConfigBuilder users) {
            return users.languages;
        }

        public static boolean isPunctuationEnabled(RecognitionConfigBuilder textView) {
            return textView.punctuation;
        }

        public static int getInitialSilenceMs(RecognitionConfigBuilder context) {
            return context.initialSilenceMs;
        }

        public static Boolean getSaveAudio(RecognitionConfigBuilder record) {
            return record.saveAudio;
        }

        public static List getPhraseHints(RecognitionConfigBuilder context) {
            return context.phraseHints;
        }

        public static int getMaxDurationMs(RecognitionConfigBuilder context) {
            return context.maxDurationMs;
        }

        public static boolean isVadEnabled(RecognitionConfigBuilder holder) {
            return holder.vadEnabled;
        }

        public static boolean isNoiseSuppressionEnabled(RecognitionConfigBuilder builder) {
            return builder.noiseSuppression;
        }

        public static String getEndpointName(RecognitionConfigBuilder holder) {
            return holder.endpointName;
        }

        public static int getEndSilenceMs(RecognitionConfigBuilder context) {
            return context.endSilenceMs;
        }

        public static String getVoiceProfile(RecognitionConfigBuilder context) {
            return context.voiceProfile;
        }

        public static Boolean getEmitPartials(RecognitionConfigBuilder builder) {
            return builder.emitPartials;
        }

        public static boolean isProfanityFilterEnabled(RecognitionConfigBuilder builder) {
            return builder.profanityFilter;
        }

        public static String getTtsSpeaker(RecognitionConfigBuilder context) {
            return context.ttsSpeaker;
        }

        public static float getSpeakingRate(RecognitionConfigBuilder object) {
            return object.speakingRate;
        }

        public static String getTranscriptionMode(RecognitionConfigBuilder attributeSet) {
            return attributeSet.transcriptionMode;
        }

        public static Integer getTzOffsetMinutes(RecognitionConfigBuilder builder) {
            return builder.tzOffsetMinutes;
        }

        /**
         * Setters store values as given and return this for chaining; nothing is checked until
         * build().
         */
        public RecognitionConfigBuilder setVadEnabled(boolean enabled) {
            this.vadEnabled = enabled;
            return this;
        }

        public RecognitionConfigBuilder setNoiseSuppression(boolean enabled) {
            this.noiseSuppression = enabled;
            return this;
        }

        public RecognitionConfigBuilder setEndpointName(String name) {
            this.endpointName = name;
            return this;
        }

        public RecognitionConfigBuilder setEndSilenceMs(int ms) {
            this.endSilenceMs = ms;
            return this;
        }

        public RecognitionConfigBuilder setVoiceProfile(String profile) {
            this.voiceProfile = profile;
            return this;
        }

        public RecognitionConfigBuilder setEmitPartials(Boolean emit) {
            this.emitPartials = emit;
            return this;
        }

        public RecognitionConfigBuilder setProfanityFilter(boolean enabled) {
            this.profanityFilter = enabled;
            return this;
        }

        /**
         * An invalid speaker is accepted here and rejected only when build() runs.
         */
        public RecognitionConfigBuilder setTtsSpeaker(String speaker) {
            this.ttsSpeaker = speaker;
            return this;
        }

        public RecognitionConfigBuilder setSpeakingRate(float rate) {
            this.speakingRate = rate;
            return this;
        }

        public RecognitionConfigBuilder setTranscriptionMode(String mode) {
            this.transcriptionMode = mode;
            return this;
        }

        /**
         * Null here means the system offset at build time, not UTC.
         */
        public RecognitionConfigBuilder setTzOffsetMinutes(Integer offset) {
            this.tzOffsetMinutes = offset;
            return this;
        }

        public RecognitionConfigBuilder setApiVersion(String version) {
            this.apiVersion = version;
            return this;
        }

        /**
         * The list reference is stored, not copied, so changes made to it before build() are seen
         * by build().
         */
        public RecognitionConfigBuilder setLanguages(List<LanguageCode> languages) {
            this.languages = languages;
            return this;
        }

        public RecognitionConfigBuilder setPunctuation(boolean enabled) {
            this.punctuation = enabled;
            return this;
        }

        /**
         * Can throw IllegalArgumentException for a speaker other than male or female, or for an
         * offset outside -720 to 840.
         */
        public IntentRecognitionConfig build() {
            return new IntentRecognitionConfig(this);
        }

        public RecognitionConfigBuilder setInitialSilenceMs(int ms) {
            this.initialSilenceMs = ms;
            return this;
        }

        public RecognitionConfigBuilder setSaveAudio(Boolean save) {
            this.saveAudio = save;
            return this;
        }

        public RecognitionConfigBuilder setPhraseHints(List<PhraseHints> hints) {
            this.phraseHints = hints;
            return this;
        }

        public RecognitionConfigBuilder setMaxDurationMs(int ms) {
            this.maxDurationMs = ms;
            return this;
        }
    }
}
