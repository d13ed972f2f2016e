package ai.obdanix.live;

import java.util.Objects;
import ai.obdanix.protocol.LanguageCode;
import protocol.TranslationResult2;

/**
 * Translation result passed to {@link VoiceTranslateListener}.
 */
public final class TranslationResult {

    /**
     * These defaults replace a null speakerId or audioId, so neither getter returns null.
     */
    public static final String EMPTY_SPEAKER_ID = "";
    public static final String EMPTY_AUDIO_ID = "";

    private final TranslationResult2 result;
    private final boolean finalFlag;
    private final LanguageCode sourceLanguage;
    private final LanguageCode targetLanguage;
    private final String sourceText;
    private final String translatedText;
    private final long startMs;
    private final long endMs;
    private final String speakerId;
    private final String audioId;
    private final boolean lastFlag;

    public TranslationResult(
            TranslationResult2 result,
            boolean finalFlag,
            LanguageCode sourceLanguage,
            LanguageCode targetLanguage,
            String sourceText,
            long startMs,
            long endMs,
            String speakerId,
            String audioId
    ) {
        // The nine-argument form passes EMPTY_SPEAKER_ID in the translatedText position, so its
        // results carry no translated text.
        this(
                result,
                finalFlag,
                sourceLanguage,
                targetLanguage,
                sourceText,
                startMs,
                endMs,
                speakerId,
                audioId,
                EMPTY_SPEAKER_ID
        );
    }

    public TranslationResult(
            TranslationResult2 result,
            boolean finalFlag,
            LanguageCode sourceLanguage,
            LanguageCode targetLanguage,
            String sourceText,
            long startMs,
            long endMs,
            String speakerId,
            String audioId,
            String translatedText
    ) {
        // lastFlag defaults to false.
        this(
                result,
                finalFlag,
                sourceLanguage,
                targetLanguage,
                sourceText,
                startMs,
                endMs,
                speakerId,
                audioId,
                translatedText,
                false
        );
    }

    public TranslationResult(
            TranslationResult2 result,
            boolean finalFlag,
            LanguageCode sourceLanguage,
            LanguageCode targetLanguage,
            String sourceText,
            long startMs,
            long endMs,
            String speakerId,
            String audioId,
            String translatedText,
            boolean lastFlag
    ) {
        // result is required. A null result fails with NullPointerException before any other field
        // is set.
        this.result = Objects.requireNonNull(result, "result cannot be null");
        this.finalFlag = finalFlag;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        // The source text is kept untrimmed, while the translated text is trimmed. Null becomes an
        // empty string in both.
        this.sourceText = sourceText == null ? "" : sourceText;
        this.translatedText = translatedText == null ? "" : translatedText.trim();
        // Times are clamped so that 0 <= startMs <= endMs. For example, start -20 and end 100 give
        // 0 and 100. Start 500 and end 400 give 500 and 500.
        this.startMs = Math.max(0, startMs);
        this.endMs = Math.max(this.startMs, endMs);
        // Unlike RecognitionResult2, speakerId is neither trimmed nor left null. Absent ids become
        // an empty string.
        this.speakerId = speakerId == null ? EMPTY_SPEAKER_ID : speakerId;
        this.audioId = audioId == null ? EMPTY_AUDIO_ID : audioId;
        this.lastFlag = lastFlag;
    }

    public long getEndMs() {
        return endMs;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public long getStartMs() {
        return startMs;
    }

    public TranslationResult2 getResult() {
        return result;
    }

    public String getSourceText() {
        return sourceText;
    }

    public LanguageCode getSourceLanguage() {
        return sourceLanguage;
    }

    public String getSpeakerId() {
        return speakerId;
    }

    public LanguageCode getTargetLanguage() {
        return targetLanguage;
    }

    public String getAudioId() {
        return audioId;
    }

    public boolean isLast() {
        return lastFlag;
    }

    public boolean isFinal() {
        return finalFlag;
    }
}
