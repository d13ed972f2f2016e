/*
 * One candidate transcription: non-blank text, a confidence in the closed range 0 to 1, and a
 * language that may be null.
 */
package ai.obdanix.protocol;

public final class TranscriptAlternative {

    private final String text;

    private final float confidence;

    private final LanguageCode language;

    public TranscriptAlternative(String text, float confidence, LanguageCode language) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text cannot be null or blank");
        }
        // Both ends are allowed, so 0.0 and 1.0 pass while 1.01 or -0.1 throw
        // IllegalArgumentException.
        if (confidence < 0.0f || confidence > 1.0f) {
            throw new IllegalArgumentException("confidence must be between 0 and 1");
        }
        this.text = text;
        this.confidence = confidence;
        this.language = language;
    }

    public float getConfidence() {
        return confidence;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }
}
