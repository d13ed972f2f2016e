package ai.obdanix.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.LanguageCode;

/**
 * Immutable configuration for a {@link VoiceTranslateSession}.
 */
public final class VoiceTranslateConfig {

    private final List<LanguageCode> sourceLanguages;
    private final LanguageCode targetLanguage;
    private final List<LanguageCode> targetLanguages;
    /**
     * Both primary tags are stored as an empty string, never null, when unset.
     */
    private final String sourceLanguagePrimary;
    private final String targetLanguagePrimary;
    private final String sourceLanguageCode;
    private final String ttsVoice;
    private final String ttsSpeaker;
    private final float ttsSpeed;
    private final String vadMode;
    private final String sessionTag;
    private final String protocolVersion;
    private final String task;
    private final String updateType;
    private final Boolean ttsCloneOverride;
    /**
     * Always OGG_OPUS. Neither the builder nor any caller can change it.
     */
    private final AudioFormat2 audioEncoding;
    private final boolean partialResults;
    private final boolean finalOnly;
    private final boolean noiseSuppression;
    private final boolean echoCancellation;
    private final boolean vadEnabled;
    private final boolean ttsEnabled;
    private final boolean llmCorrectionEnabled;
    private final List<String> hints;

    private VoiceTranslateConfig(Builder builder) {
        // Never empty. Entries that are null or have a null or blank tag are dropped, and en-US is
        // used if nothing remains. Order and duplicates are kept.
        this.sourceLanguages = normalizeLanguages(builder.languages, DEFAULT_SPEECH_LANGUAGE);
        // A null or blank code becomes "auto". This is independent of sourceLanguages, so the two
        // can disagree when set separately.
        this.sourceLanguageCode = normalizeSourceLanguageCode(builder.sourceLanguageCode);
        this.targetLanguage = builder.targetLanguage != null
                ? builder.targetLanguage
                : DEFAULT_TARGET_LANGUAGE;
        // Passing null as the default means this list may stay empty. It does not fall back to
        // targetLanguage.
        this.targetLanguages = normalizeLanguages(builder.targetLanguages, null);
        this.hints = normalizeHints(builder.hints);
        this.partialResults = builder.partialResults;
        this.ttsEnabled = builder.ttsEnabled;
        this.llmCorrectionEnabled = builder.llmCorrectionEnabled;
        this.noiseSuppression = builder.noiseSuppression;
        this.echoCancellation = builder.echoCancellation;
        this.vadEnabled = builder.vadEnabled;
        this.sourceLanguagePrimary = normalizePrimaryLanguageTag(builder.sourceLanguagePrimary);
        this.targetLanguagePrimary = normalizePrimaryLanguageTag(builder.targetLanguagePrimary);
        this.ttsCloneOverride = builder.ttsCloneOverride;
        this.finalOnly = builder.finalOnly;
        // The builder's audioEncoding field is ignored, so changing its default has no effect.
        this.audioEncoding = AudioFormat2.OGG_OPUS;
        this.ttsVoice = normalizeOptionalString(builder.ttsVoice);
        this.vadMode = normalizeVadMode(builder.vadMode);
        this.sessionTag = normalizeOptionalString(builder.sessionTag);
        // Validation happens only here, so build() throws IllegalArgumentException for any speaker
        // other than male or female.
        this.ttsSpeaker = validateTtsSpeaker(builder.ttsSpeaker);
        // Speed is copied unchecked. Zero, negative or NaN values reach the config as given.
        this.ttsSpeed = builder.ttsSpeed;
        // updateType, protocolVersion and task fall back to their defaults when null or blank;
        // otherwise they are trimmed.
        this.updateType = normalizeUpdateType(builder.updateType);
        this.protocolVersion = normalizeProtocolVersion(builder.protocolVersion);
        this.task = normalizeTask(builder.task);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Creates a config for the given source and target language with the default task. */
    public static VoiceTranslateConfig ofLanguages(LanguageCode srcLanguage, LanguageCode targetLanguage) {
        // Uses "voice_translate" as the task.
        return ofLanguagesAndTask(srcLanguage, targetLanguage, DEFAULT_TASK);
    }

    /**
     * Creates a config for the given source and target language and a custom task.
     *
     * @param task task label; {@code null} or blank falls back to {@code "voice_translate"}
     */
    public static VoiceTranslateConfig ofLanguagesAndTask(
            LanguageCode srcLanguage, LanguageCode targetLanguage, String task) {
        // A null source gives an en-US language list and the "auto" code. A non-null source feeds
        // its tag to both, and a blank tag still ends as en-US and "auto" after normalisation.
        return builder()
                .setLanguages(Collections.singletonList(safeLanguage(srcLanguage)))
                .setSourceLanguageCode(srcLanguage != null ? srcLanguage.getTag() : DEFAULT_SOURCE_LANGUAGE_CODE)
                .setTargetLanguage(safeTargetLanguage(targetLanguage))
                .setTask(task)
                .build();
    }

    public boolean isFinalOnly() {
        return finalOnly;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The stored lists are already unmodifiable. Wrapping them again keeps the getters read-only
     * if the fields ever change.
     */
    public List<LanguageCode> getSourceLanguages() {
        return Collections.unmodifiableList(sourceLanguages);
    }

    public List<String> getHints() {
        return Collections.unmodifiableList(hints);
    }

    public String getTask() {
        return task;
    }

    public String getUpdateType() {
        return updateType;
    }

    public String getSourceLanguagePrimary() {
        return sourceLanguagePrimary;
    }

    public String getTargetLanguagePrimary() {
        return targetLanguagePrimary;
    }

    /** Ordered list of target languages for translation. */
    public List<LanguageCode> getTargetLanguages() {
        return Collections.unmodifiableList(targetLanguages);
    }

    public String getSourceLanguageCode() {
        return sourceLanguageCode;
    }

    public LanguageCode getTargetLanguage() {
        return targetLanguage;
    }

    public AudioFormat2 getAudioEncoding() {
        return audioEncoding;
    }

    public Boolean getTtsCloneOverride() {
        return ttsCloneOverride;
    }

    public String getTtsVoice() {
        return ttsVoice;
    }

    public String getTtsSpeaker() {
        return ttsSpeaker;
    }

    public float getTtsSpeed() {
        return ttsSpeed;
    }

    public String getVadMode() {
        return vadMode;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    public boolean isLlmCorrectionEnabled() {
        return llmCorrectionEnabled;
    }

    public boolean isNoiseSuppression() {
        return noiseSuppression;
    }

    public boolean isEchoCancellation() {
        return echoCancellation;
    }

    public boolean isVadEnabled() {
        return vadEnabled;
    }

    public boolean isPartialResults() {
        return partialResults;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public static final class Builder {
        /**
         * The builder defaults and the normalisers share these constants, so an unset value and a
         * blank value land on the same default.
         */
        private static final String DEFAULT_VAD_MODE = "auto";
        private static final String DEFAULT_UPDATE_TYPE = "update_config";
        private List<LanguageCode> languages;
        private String sourceLanguageCode;
        private LanguageCode targetLanguage;
        private List<LanguageCode> targetLanguages;
        private List<String> hints;
        private String sourceLanguagePrimary;
        private String targetLanguagePrimary;
        private boolean partialResults = true;
        private boolean ttsEnabled = false;
        private boolean llmCorrectionEnabled = true;
        private boolean noiseSuppression = false;
        private boolean echoCancellation = false;
        private boolean vadEnabled = false;
        private Boolean ttsCloneOverride = null;
        private String ttsVoice;
        private String ttsSpeaker;
        private String task;
        /**
         * finalOnly and partialResults both default to true and are stored independently. Neither
         * one overrides the other here.
         */
        private boolean finalOnly = true;
        private AudioFormat2 audioEncoding = AudioFormat2.OGG_OPUS;
        private String vadMode = DEFAULT_VAD_MODE;
        private String sessionTag;
        private float ttsSpeed = DEFAULT_TTS_SPEED;
        private String updateType = DEFAULT_UPDATE_TYPE;
        private String protocolVersion = DEFAULT_PROTOCOL_VERSION;

        public Builder() {}

        /**
         * Force a specific TTS speaker identity.
         * The value is checked when {@link #build()} runs.
         *
         * @param ttsSpeaker {@code "male"} or {@code "female"} (case-insensitive); {@code null} clears
         */
        public Builder setTtsSpeaker(String ttsSpeaker) {
            // Stored raw. Checking is deferred to build() so that setters never throw.
            this.ttsSpeaker = ttsSpeaker;
            return this;
        }

        /**
         * Source language code for speech recognition.
         *
         * @param code language code; {@code null} or blank falls back to {@code "auto"}
         */
        public Builder setSourceLanguageCode(String code) {
            this.sourceLanguageCode = code;
            return this;
        }

        /**
         * Primary target language for translation; {@code null} falls back to {@code en-US}.
         */
        public Builder setTargetLanguage(LanguageCode targetLanguage) {
            this.targetLanguage = targetLanguage;
            return this;
        }

        /**
         * Audio encoding format. The encoding is always {@link AudioFormat2#OGG_OPUS}.
         *
         * @see AudioFormat2
         */
        public Builder setAudioEncoding(AudioFormat2 encoding) {
            // The argument is ignored, and null is accepted.
            this.audioEncoding = AudioFormat2.OGG_OPUS;
            return this;
        }

        /**
         * Force translated TTS to use voice-clone mode on or off.
         *
         * @param useClone {@code true} to force voice-clone TTS; {@code null} for no override
         */
        public Builder setTtsCloneOverride(Boolean useClone) {
            this.ttsCloneOverride = useClone;
            return this;
        }

        /**
         * Whether only final results are wanted. Default {@code true}.
         */
        public Builder setFinalOnly(boolean finalOnly) {
            this.finalOnly = finalOnly;
            return this;
        }

        /**
         * TTS voice id.
         *
         * @param ttsVoice voice id; {@code null} or blank for none
         */
        public Builder setTtsVoice(String ttsVoice) {
            this.ttsVoice = ttsVoice;
            return this;
        }

        /** Speaking rate multiplier. */
        public Builder setTtsSpeed(float speed) {
            this.ttsSpeed = speed;
            return this;
        }

        /**
         * VAD (Voice Activity Detection) mode for this session.
         *
         * @param vadMode mode name; {@code null} or blank falls back to {@code "auto"}
         */
        public Builder setVadMode(String vadMode) {
            this.vadMode = vadMode;
            return this;
        }

        /**
         * Client-assigned session label.
         *
         * @param sessionTag any string identifying this session
         */
        public Builder setSessionTag(String sessionTag) {
            this.sessionTag = sessionTag;
            return this;
        }

        /** Protocol version, default {@code "v1"}. */
        public Builder setProtocolVersion(String protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        /** Source speech languages. Defaults to {@code en-US}. */
        public Builder setLanguages(List<LanguageCode> languages) {
            this.languages = languages;
            return this;
        }

        /**
         * Enable LLM-based transcript correction. Default {@code true}.
         */
        public Builder setLlmCorrectionEnabled(boolean llmCorrectionEnabled) {
            this.llmCorrectionEnabled = llmCorrectionEnabled;
            return this;
        }

        /**
         * Enable server-side noise suppression. Default {@code false}.
         */
        public Builder setNoiseSuppression(boolean noiseSuppression) {
            this.noiseSuppression = noiseSuppression;
            return this;
        }

        /**
         * Optional transcription hints/context keywords.
         */
        public Builder setHints(List<String> hints) {
            this.hints = hints;
            return this;
        }

        /**
         * Enable echo cancellation. Default {@code false}.
         */
        public Builder setEchoCancellation(boolean echoCancellation) {
            this.echoCancellation = echoCancellation;
            return this;
        }

        /**
         * Optional task label. When {@code null} or blank, {@code "voice_translate"} is used.
         */
        public Builder setTask(String task) {
            this.task = task;
            return this;
        }

        /** Wire updateType, default {@code "update_config"}. */
        public Builder setUpdateType(String updateType) {
            this.updateType = updateType;
            return this;
        }

        /** Enable voice activity detection. Default {@code false}. */
        public Builder setVadEnabled(boolean vadEnabled) {
            this.vadEnabled = vadEnabled;
            return this;
        }

        /** Explicit primary source language tag, e.g. {@code en}, {@code fr}. */
        public Builder setSourceLanguagePrimary(String sourceLanguagePrimary) {
            this.sourceLanguagePrimary = sourceLanguagePrimary;
            return this;
        }

        /** Explicit primary target language tag, e.g. {@code en}, {@code fr}. */
        public Builder setTargetLanguagePrimary(String targetLanguagePrimary) {
            this.targetLanguagePrimary = targetLanguagePrimary;
            return this;
        }

        /**
         * Enable interim (partial) transcript results. Default {@code true}.
         */
        public Builder setPartialResults(boolean partialResults) {
            this.partialResults = partialResults;
            return this;
        }

        /**
         * Target languages for translation in priority order.
         * When {@code null}, the list stays empty.
         */
        public Builder setTargetLanguages(List<LanguageCode> targetLanguages) {
            this.targetLanguages = targetLanguages;
            return this;
        }

        /**
         * Enable text-to-speech synthesis for translated text. Default {@code false}.
         */
        public Builder setTtsEnabled(boolean ttsEnabled) {
            this.ttsEnabled = ttsEnabled;
            return this;
        }

        public VoiceTranslateConfig build() {
            return new VoiceTranslateConfig(this);
        }
    }

    /**
     * Two separate instances with the same tag. They serve as the defaults for source and target.
     */
    private static final LanguageCode DEFAULT_SPEECH_LANGUAGE = new LanguageCode("en-US");
    private static final LanguageCode DEFAULT_TARGET_LANGUAGE = new LanguageCode("en-US");
    private static final String DEFAULT_PROTOCOL_VERSION = "v1";
    private static final String DEFAULT_TASK = "voice_translate";

    private static LanguageCode safeLanguage(LanguageCode code) {
        return code != null ? code : DEFAULT_SPEECH_LANGUAGE;
    }

    private static LanguageCode safeTargetLanguage(LanguageCode code) {
        return code != null ? code : DEFAULT_TARGET_LANGUAGE;
    }

    /**
     * Produces a fresh unmodifiable list that never holds null entries or blank tags. The default
     * is added only when the filtered list is empty and a default was given.
     */
    private static List<LanguageCode> normalizeLanguages(List<LanguageCode> in, LanguageCode defaultWhenEmpty) {
        List<LanguageCode> filtered = new ArrayList<>();
        if (in != null) {
            for (LanguageCode lc : in) {
                if (lc == null || lc.getTag() == null) {
                    continue;
                }
                if (!lc.getTag().isBlank()) {
                    filtered.add(lc);
                }
            }
        }
        if (filtered.isEmpty() && defaultWhenEmpty != null) {
            filtered.add(defaultWhenEmpty);
        }
        return Collections.unmodifiableList(new ArrayList<>(filtered));
    }

    private static String normalizeUpdateType(String value) {
        if (value == null) {
            return Builder.DEFAULT_UPDATE_TYPE;
        }
        // Blank input falls back to the default, and other input is trimmed. For example, "  patch
        // " becomes "patch".
        return value.isBlank() ? Builder.DEFAULT_UPDATE_TYPE : value.trim();
    }

    private static String normalizeProtocolVersion(String value) {
        if (value == null) {
            return DEFAULT_PROTOCOL_VERSION;
        }
        return value.isBlank() ? DEFAULT_PROTOCOL_VERSION : value.trim();
    }

    private static String normalizeTask(String value) {
        if (value == null) {
            return DEFAULT_TASK;
        }
        return value.isBlank() ? DEFAULT_TASK : value.trim();
    }

    private static String normalizeOptionalString(String value) {
        if (value == null) {
            return null;
        }
        return value.isBlank() ? null : value.trim();
    }

    /** Reduces a language tag to its lower-case primary subtag, e.g. {@code "en_US"} to {@code "en"}. */
    private static String normalizePrimaryLanguageTag(String value) {
        if (value == null) {
            return "";
        }
        String s = value.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return "";
        }
        int idx = s.indexOf('-');
        return idx < 0 ? s : s.substring(0, idx);
    }

    private static String normalizeVadMode(String value) {
        if (value == null) {
            return Builder.DEFAULT_VAD_MODE;
        }
        return value.isBlank() ? Builder.DEFAULT_VAD_MODE : value.trim();
    }

    private static String normalizeSourceLanguageCode(String value) {
        if (value == null) {
            return DEFAULT_SOURCE_LANGUAGE_CODE;
        }
        // A value that is not blank is trimmed but otherwise passed through, so any string is
        // accepted as a code.
        return value.isBlank() ? DEFAULT_SOURCE_LANGUAGE_CODE : value.trim();
    }

    /**
     * Case-insensitive, so "  Female " becomes "female". Null or blank means no speaker.
     */
    private static String validateTtsSpeaker(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String s = value.trim().toLowerCase(Locale.ROOT);
        if ("male".equals(s) || "female".equals(s)) {
            return s;
        }
        throw new IllegalArgumentException("ttsSpeaker must be male/female");
    }

    /**
     * Hints are trimmed and lower-cased, empty and null entries are dropped, and duplicates are
     * removed after normalisation, keeping the first-seen order. For example, [" Foo", "foo",
     * null, ""] gives ["foo"]. The contains check makes this quadratic in the number of hints.
     */
    private static List<String> normalizeHints(List<String> in) {
        List<String> out = new ArrayList<>();
        if (in == null) {
            return Collections.unmodifiableList(new ArrayList<String>());
        }
        for (String hint : in) {
            if (hint == null) {
                continue;
            }
            String value = hint.trim().toLowerCase(Locale.ROOT);
            if (!value.isEmpty() && !out.contains(value)) {
                out.add(value);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(out));
    }

    /**
     * Both constants are compile-time values, so earlier static uses already see them even though
     * they are declared last.
     */
    private static final String DEFAULT_SOURCE_LANGUAGE_CODE = "auto";
    private static final float DEFAULT_TTS_SPEED = 1.0f;
}
