/*
 * Translated text with its target language, which is required, and a source language that may be
 * null.
 */
package ai.obdanix.protocol;

public final class Translation {

    private final String text;

    private final LanguageCode sourceLanguage;

    private final LanguageCode targetLanguage;

    public Translation(String text, LanguageCode sourceLanguage, LanguageCode targetLanguage) {
        // Unlike TranscriptSegment, blank text is refused here, so a string of spaces throws
        // rather than being stored.
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text cannot be null or blank");
        }
        if (targetLanguage == null) {
            throw new IllegalArgumentException("targetLanguage cannot be null");
        }
        this.text = text;
        // No check is made on sourceLanguage, so getSourceLanguage can return null.
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public LanguageCode getSourceLanguage() {
        return sourceLanguage;
    }

    public LanguageCode getTargetLanguage() {
        return targetLanguage;
    }

    public String getText() {
        return text;
    }
}
