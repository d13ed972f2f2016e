/*
 * Immutable carrier for one speech recognition result. The five constructors chain, each filling
 * one more default, into the twelve-argument constructor, which is the only one that assigns
 * fields. That constructor requires the protocol result and normalizes the rest, so listeners get
 * non-null text and translation and a time span that is never negative or reversed. The getters
 * only return the stored values.
 */
package ai.obdanix.live;

import java.util.Objects;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptionResult2;

/**
 * Speech recognition result passed to {@link VoiceTranslateListener}.
 */
public final class RecognitionResult2 {

    /**
     * Stands in for a null text or translation, so getText and getTranslation never return null.
     */
    public static final String EMPTY_TEXT = "";
    public static final String EMPTY_ID = "";

    private final TranscriptionResult2 result;
    private final boolean finalFlag;
    private final LanguageCode language;
    private final String text;
    private final String translation;
    private final long startMs;
    private final long endMs;
    private final String speakerId;
    private final boolean partialFlag;
    private final boolean stableFlag;
    private final String emotion;
    private final boolean lastFlag;

    public RecognitionResult2(
            TranscriptionResult2 result,
            boolean finalFlag,
            LanguageCode language,
            String text,
            long startMs,
            long endMs
    ) {
        // The translation defaults to EMPTY_TEXT, which the full constructor trims and keeps as
        // empty.
        this(result, finalFlag, language, text, startMs, endMs, EMPTY_TEXT);
    }

    public RecognitionResult2(
            TranscriptionResult2 result,
            boolean finalFlag,
            LanguageCode language,
            String text,
            long startMs,
            long endMs,
            String translation
    ) {
        // No speaker id, and the result is not marked partial.
        this(result, finalFlag, language, text, startMs, endMs, translation, null, false);
    }

    public RecognitionResult2(
            TranscriptionResult2 result,
            boolean finalFlag,
            LanguageCode language,
            String text,
            long startMs,
            long endMs,
            String translation,
            String speakerId,
            boolean partialFlag
    ) {
        // Not marked stable, and no emotion label.
        this(
                result,
                finalFlag,
                language,
                text,
                startMs,
                endMs,
                translation,
                speakerId,
                partialFlag,
                false,
                null
        );
    }

    public RecognitionResult2(
            TranscriptionResult2 result,
            boolean finalFlag,
            LanguageCode language,
            String text,
            long startMs,
            long endMs,
            String translation,
            String speakerId,
            boolean partialFlag,
            boolean stableFlag,
            String emotion
    ) {
        // Not marked as the last result.
        this(
                result,
                finalFlag,
                language,
                text,
                startMs,
                endMs,
                translation,
                speakerId,
                partialFlag,
                stableFlag,
                emotion,
                false
        );
    }

    public RecognitionResult2(
            TranscriptionResult2 result,
            boolean finalFlag,
            LanguageCode language,
            String text,
            long startMs,
            long endMs,
            String translation,
            String speakerId,
            boolean partialFlag,
            boolean stableFlag,
            String emotion,
            boolean lastFlag
    ) {
        // The protocol result is the one mandatory argument; null fails here with a
        // NullPointerException carrying this message.
        this.result = Objects.requireNonNull(result, "result cannot be null");
        this.finalFlag = finalFlag;
        this.language = language;
        this.text = text == null ? EMPTY_TEXT : text;
        // Only the translation is trimmed: text " hola " is kept as is, while translation " hola "
        // becomes "hola".
        this.translation = translation == null ? EMPTY_TEXT : translation.trim();
        // Clamping start first lets end be clamped against it: startMs -5 and endMs -2 give 0 and
        // 0, and startMs 500 and endMs 300 give 500 and 500.
        this.startMs = Math.max(0, startMs);
        this.endMs = Math.max(this.startMs, endMs);
        // Null stays null here, but a blank id is trimmed to an empty string rather than becoming
        // null, unlike emotion.
        this.speakerId = speakerId == null ? null : speakerId.trim();
        this.partialFlag = partialFlag;
        this.stableFlag = stableFlag;
        // Blank emotion labels are stored as null.
        this.emotion = emotion == null || emotion.isBlank() ? null : emotion.trim();
        this.lastFlag = lastFlag;
    }

    public boolean isLast() {
        return lastFlag;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public String getEmotion() {
        return emotion;
    }

    public String getSpeakerId() {
        return speakerId;
    }

    public boolean isStable() {
        return stableFlag;
    }

    public long getEndMs() {
        return endMs;
    }

    public String getTranslation() {
        return translation;
    }

    public long getStartMs() {
        return startMs;
    }

    public TranscriptionResult2 getResult() {
        return result;
    }

    public String getText() {
        return text;
    }

    public boolean isPartial() {
        return partialFlag;
    }

    public boolean isFinal() {
        return finalFlag;
    }
}
