/*
 * Holds one validated, immutable transcription request: audio bytes, a trimmed file name, the main
 * language, and optional settings for alternative and reference languages, audio format and
 * speaker diarization. Callers either use one of three constructors or go through
 * TranscriptionRequestBuilder. The two shorter constructors fill in defaults and delegate to the
 * full one, and the builder's build() also ends there, so every request passes the same checks.
 * Byte arrays are cloned on the way in and out, and the language list is filtered and made
 * read-only, so a request does not change after construction.
 */
package ai.obdanix.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request for audio transcription.
 *
 * <p>Contains the audio data to transcribe along with its file name, the source
 * language and optional transcription settings.</p>
 */
public final class TranscriptionRequest {
    /**
     * Private copy of the caller's bytes; never handed out directly.
     */
    private final byte[] audioData;
    private final AudioFormat3 audioFormat;
    private final LanguageCode language;
    private final String fileName;
    private final List<LanguageCode> alternativeLanguages;
    private final int maxSpeakers;
    private final LanguageCode referenceLanguage;
    private final boolean diarizationEnabled;

    public TranscriptionRequest(final byte[] audioData, final String fileName, final LanguageCode language) {
        // Defaults: no alternative languages, no reference language, AUTO format, diarization off
        // and a speaker limit of 0.
        this(audioData, fileName, language, Collections.<LanguageCode>emptyList(), null, AudioFormat3.AUTO, false, 0);
    }

    public TranscriptionRequest(final byte[] audioData, final String fileName, final LanguageCode language, final List<LanguageCode> alternativeLanguages, final LanguageCode referenceLanguage, final AudioFormat3 audioFormat) {
        this(audioData, fileName, language, alternativeLanguages, referenceLanguage, audioFormat, false, 0);
    }

    /**
     * Every other construction path ends here, so these checks and normalizations apply to all
     * requests.
     */
    public TranscriptionRequest(final byte[] audioData, final String fileName, final LanguageCode language, final List<LanguageCode> alternativeLanguages, final LanguageCode referenceLanguage, final AudioFormat3 audioFormat, final boolean diarizationEnabled, final int maxSpeakers) {
        if (audioData == null || audioData.length == 0) {
            throw new IllegalArgumentException("audioData cannot be null or empty");
        }
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("fileName cannot be null or blank");
        }
        if (language == null) {
            throw new IllegalArgumentException("language cannot be null");
        }
        // Zero is accepted, and it is what the shorter constructors and an unset builder pass.
        if (maxSpeakers < 0) {
            throw new IllegalArgumentException("maxSpeakers must be >= 0");
        }

        // Cloning stops later writes to the caller's array from changing the request.
        this.audioData = audioData.clone();
        // Trimming happens after the blank check, so "  a.wav " is stored as "a.wav" and never as
        // an empty name.
        this.fileName = fileName.trim();
        this.language = language;
        this.alternativeLanguages = copyNonNull(alternativeLanguages);
        this.referenceLanguage = referenceLanguage;
        // A null format falls back to AUTO here, whereas the builder's setter rejects null.
        this.audioFormat = audioFormat == null ? AudioFormat3.AUTO : audioFormat;
        this.diarizationEnabled = diarizationEnabled;
        this.maxSpeakers = maxSpeakers;
    }

    /**
     * Creates a builder for a basic request.
     */
    public static TranscriptionRequestBuilder newBuilder(final byte[] audioData, final String fileName, final LanguageCode language) {
        return new TranscriptionRequestBuilder(audioData, fileName, language);
    }

    /**
     * Drops null entries and returns a read-only list; for example [en, null, fr] becomes [en,
     * fr], and a list holding only nulls becomes the shared empty list.
     */
    private static List<LanguageCode> copyNonNull(final List<LanguageCode> value) {
        if (value == null || value.isEmpty()) {
            return Collections.emptyList();
        }

        final ArrayList<LanguageCode> copy = new ArrayList<LanguageCode>();
        for (final LanguageCode item : value) {
            if (item != null) {
                copy.add(item);
            }
        }
        return copy.isEmpty() ? Collections.<LanguageCode>emptyList() : Collections.unmodifiableList(copy);
    }

    /**
     * Raw audio bytes to transcribe.
     */
    public byte[] getAudioData() {
        // Returns a fresh clone on each call, so changes to the returned array do not reach the
        // stored bytes.
        return audioData.clone();
    }

    /**
     * Audio encoding used for {@link #getAudioData()}.
     */
    public AudioFormat3 getAudioFormat() {
        return audioFormat;
    }

    /**
     * Original file name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Expected source language of the audio.
     */
    public LanguageCode getLanguage() {
        return language;
    }

    /**
     * Optional alternate languages to consider.
     */
    public List<LanguageCode> getAlternativeLanguages() {
        return alternativeLanguages;
    }

    /**
     * Maximum number of speakers to distinguish.
     */
    public int getMaxSpeakers() {
        return maxSpeakers;
    }

    /**
     * Optional reference language.
     */
    public LanguageCode getReferenceLanguage() {
        return referenceLanguage;
    }

    /**
     * Whether speaker diarization is enabled.
     */
    public boolean isDiarizationEnabled() {
        return diarizationEnabled;
    }

    /**
     * Builder for {@link TranscriptionRequest}.
     */
    public static final class TranscriptionRequestBuilder {
        /**
         * The three required values are checked and copied up front, so a bad argument fails at
         * newBuilder rather than at build.
         */
        private final byte[] audioData;
        private final String fileName;
        private final LanguageCode language;
        /**
         * Optional settings start at the same defaults as the short constructor.
         */
        private AudioFormat3 audioFormat = AudioFormat3.AUTO;
        private List<LanguageCode> alternativeLanguages = Collections.emptyList();
        private boolean diarizationEnabled;
        private int maxSpeakers;
        private LanguageCode referenceLanguage;

        private TranscriptionRequestBuilder(final byte[] audioData, final String fileName, final LanguageCode language) {
            if (audioData == null || audioData.length == 0) {
                throw new IllegalArgumentException("audioData cannot be null or empty");
            }
            if (fileName == null || fileName.isBlank()) {
                throw new IllegalArgumentException("fileName cannot be null or blank");
            }
            if (language == null) {
                throw new IllegalArgumentException("language cannot be null");
            }

            this.audioData = audioData.clone();
            this.fileName = fileName.trim();
            this.language = language;
        }

        /**
         * Sets the encoding for the supplied audio bytes.
         */
        public TranscriptionRequestBuilder setAudioFormat(final AudioFormat3 audioFormat) {
            if (audioFormat == null) {
                throw new IllegalArgumentException("audioFormat cannot be null");
            }
            this.audioFormat = audioFormat;
            return this;
        }

        /**
         * Builds the immutable transcription request.
         */
        public TranscriptionRequest build() {
            // The constructor repeats the validation, clones the bytes again and filters nulls out
            // of the alternative languages.
            return new TranscriptionRequest(audioData, fileName, language, alternativeLanguages, referenceLanguage, audioFormat, diarizationEnabled, maxSpeakers);
        }

        /**
         * Enables or disables speaker diarization.
         */
        public TranscriptionRequestBuilder setDiarizationEnabled(final boolean diarizationEnabled) {
            this.diarizationEnabled = diarizationEnabled;
            return this;
        }

        /**
         * Sets the alternate languages to consider.
         */
        public TranscriptionRequestBuilder setAlternativeLanguages(final List<LanguageCode> alternativeLanguages) {
            // Copies the list so later edits by the caller do not reach the built request; null
            // entries are kept here and dropped by the constructor.
            this.alternativeLanguages = alternativeLanguages == null
                ? Collections.<LanguageCode>emptyList()
                : new ArrayList<LanguageCode>(alternativeLanguages);
            return this;
        }

        /**
         * Sets the upper bound for speaker diarization.
         */
        public TranscriptionRequestBuilder setMaxSpeakers(final int maxSpeakers) {
            // Checked here as well, so a negative value fails at the setter call instead of at
            // build.
            if (maxSpeakers < 0) {
                throw new IllegalArgumentException("maxSpeakers must be >= 0");
            }
            this.maxSpeakers = maxSpeakers;
            return this;
        }

        /**
         * Sets the optional reference language.
         */
        public TranscriptionRequestBuilder setReferenceLanguage(final LanguageCode referenceLanguage) {
            this.referenceLanguage = referenceLanguage;
            return this;
        }
    }
}
