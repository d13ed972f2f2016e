/*
 * Describes how a speech-to-text session should run: a required language and audio format, two
 * feature flags and a model name. The model name is normalized once in the constructor, so
 * getModel never returns null or a blank string.
 */
package ai.obdanix.protocol;

/**
 * Speech-to-text session configuration.
 */
public final class SpeechRecognitionConfig {

    /**
     * Model used by the four-argument constructor, and whenever the given model is null or blank.
     */
    public static final String DEFAULT_MODEL = "speech_recognition";

    private final LanguageCode languageCode;
    private final AudioSpec audioFormat;
    private final boolean profanityFilter;
    private final boolean wordTimestamps;
    private final String model;

    public SpeechRecognitionConfig(final LanguageCode languageCode,
                                   final AudioSpec audioFormat,
                                   final boolean profanityFilter,
                                   final boolean wordTimestamps) {
        this(languageCode, audioFormat, profanityFilter, wordTimestamps, DEFAULT_MODEL);
    }

    public SpeechRecognitionConfig(final LanguageCode languageCode,
                                   final AudioSpec audioFormat,
                                   final boolean profanityFilter,
                                   final boolean wordTimestamps,
                                   final String model) {
        // Language and audio format are the only required values; the two flags are taken as
        // given.
        if (languageCode == null) {
            throw new IllegalArgumentException("languageCode cannot be null");
        }
        if (audioFormat == null) {
            throw new IllegalArgumentException("audioFormat cannot be null");
        }
        this.languageCode = languageCode;
        this.audioFormat = audioFormat;
        this.profanityFilter = profanityFilter;
        this.wordTimestamps = wordTimestamps;
        this.model = normalizeModel(model);
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public AudioSpec getAudioFormat() {
        return audioFormat;
    }

    public boolean isProfanityFilter() {
        return profanityFilter;
    }

    public boolean isWordTimestamps() {
        return wordTimestamps;
    }

    public String getModel() {
        return model;
    }

    /**
     * Returns the trimmed model, or DEFAULT_MODEL when it is null or only whitespace; " custom "
     * becomes "custom".
     */
    private static String normalizeModel(final String model) {
        return model == null || model.isBlank() ? DEFAULT_MODEL : model.trim();
    }
}
