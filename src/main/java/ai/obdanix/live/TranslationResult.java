/*
 * Immutable listener-side view of one translation, wrapping the protocol-level translation result
 * with normalized languages, texts, record times and ids. Three constructors chain toward the
 * eleven-argument one, adding a recordId and then an llmCorrected default of false. The full
 * constructor requires the protocol result, turns null texts and ids into empty strings, trims
 * only the translated text and clamps the record times. The getters return the stored values
 * unchanged.
 */
package ai.obdanix.live;

import java.util.Objects;
import ai.obdanix.protocol.LanguageCode;

/**
 * Translation result passed to {@link VoiceTranslateListener}.
 */
public final class TranslationResult {

    /**
     * These defaults replace a null segmentId or recordId, so neither getter returns null.
     */
    public static final String EMPTY_SPEAKER_ID = "";
    public static final String EMPTY_AUDIO_ID = "";

    /**
     * Fully qualified because the protocol type has the same simple name as this class.
     */
    private final ai.obdanix.protocol.TranslationResult result;
    private final boolean partial;
    private final LanguageCode sourceLanguage;
    private final LanguageCode targetLanguage;
    private final String sourceText;
    private final String translatedText;
    private final long recordStartMs;
    private final long recordEndMs;
    private final String segmentId;
    private final String recordId;
    private final boolean llmCorrected;

    /**
     * Argument order matters: segmentId comes before the two record times, and the source text
     * comes before the translated text.
     */
    public TranslationResult(
            ai.obdanix.protocol.TranslationResult result,
            boolean partial,
            LanguageCode sourceLanguage,
            LanguageCode targetLanguage,
            String segmentId,
            long recordStartMs,
            long recordEndMs,
            String sourceText,
            String translatedText
    ) {
        // The nine-argument form passes EMPTY_SPEAKER_ID in the recordId position.
        this(
                result,
                partial,
                sourceLanguage,
                targetLanguage,
                segmentId,
                recordStartMs,
                recordEndMs,
                sourceText,
                translatedText,
                EMPTY_SPEAKER_ID
        );
    }

    public TranslationResult(
            ai.obdanix.protocol.TranslationResult result,
            boolean partial,
            LanguageCode sourceLanguage,
            LanguageCode targetLanguage,
            String segmentId,
            long recordStartMs,
            long recordEndMs,
            String sourceText,
            String translatedText,
            String recordId
    ) {
        // llmCorrected defaults to false.
        this(
                result,
                partial,
                sourceLanguage,
                targetLanguage,
                segmentId,
                recordStartMs,
                recordEndMs,
                sourceText,
                translatedText,
                recordId,
                false
        );
    }

    public TranslationResult(
            ai.obdanix.protocol.TranslationResult result,
            boolean partial,
            LanguageCode sourceLanguage,
            LanguageCode targetLanguage,
            String segmentId,
            long recordStartMs,
            long recordEndMs,
            String sourceText,
            String translatedText,
            String recordId,
            boolean llmCorrected
    ) {
        // Null fails at once with a NullPointerException carrying this message, before any field
        // is set.
        this.result = Objects.requireNonNull(result, "result cannot be null");
        this.partial = partial;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        // The source text is kept untrimmed; only the translated text is trimmed, so " bonjour "
        // stays as is while a translated " hello " becomes "hello".
        this.sourceText = sourceText == null ? "" : sourceText;
        this.translatedText = translatedText == null ? "" : translatedText.trim();
        // Start is clamped first so end can be clamped against it: -10 and 40 give 0 and 40, and
        // 900 and 100 give 900 and 900.
        this.recordStartMs = Math.max(0, recordStartMs);
        this.recordEndMs = Math.max(this.recordStartMs, recordEndMs);
        // Unlike RecognitionResult2, segmentId is neither trimmed nor left null. Absent ids become
        // an empty string.
        this.segmentId = segmentId == null ? EMPTY_SPEAKER_ID : segmentId;
        // A null recordId becomes EMPTY_AUDIO_ID, and a non-null one is stored without trimming.
        this.recordId = recordId == null ? EMPTY_AUDIO_ID : recordId;
        this.llmCorrected = llmCorrected;
    }

    public long getRecordEndMs() {
        return recordEndMs;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public long getRecordStartMs() {
        return recordStartMs;
    }

    public ai.obdanix.protocol.TranslationResult getResult() {
        return result;
    }

    public String getSourceText() {
        return sourceText;
    }

    public LanguageCode getSourceLanguage() {
        return sourceLanguage;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public LanguageCode getTargetLanguage() {
        return targetLanguage;
    }

    public String getRecordId() {
        return recordId;
    }

    public boolean isLlmCorrected() {
        return llmCorrected;
    }

    public boolean isPartial() {
        return partial;
    }
}
