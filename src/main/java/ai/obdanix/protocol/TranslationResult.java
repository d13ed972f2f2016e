/*
 * Pairs a target language with a non-empty, read-only list of alternative transcriptions and marks
 * whether the result is partial; the two-argument constructor sets partial to false.
 */
package ai.obdanix.protocol;

public final class TranslationResult {

    private final LanguageCode targetLanguage;

    private final java.util.List<TranscriptAlternative> alternatives;

    private final boolean partial;

    public TranslationResult(LanguageCode targetLanguage, java.util.List<TranscriptAlternative> alternatives) {
        // Delegates so both constructors share the same checks; results built this way always
        // report isPartial as false.
        this(targetLanguage, alternatives, false);
    }

    public TranslationResult(LanguageCode targetLanguage, java.util.List<TranscriptAlternative> alternatives, boolean partial) {
        if (targetLanguage == null) {
            throw new IllegalArgumentException("targetLanguage cannot be null");
        }
        if (alternatives == null || alternatives.isEmpty()) {
            throw new IllegalArgumentException("alternatives cannot be null or empty");
        }
        this.targetLanguage = targetLanguage;
        // The copy keeps the caller's order and rejects null entries through requireNonNull, which
        // throws NullPointerException rather than the IllegalArgumentException used above.
        java.util.List<TranscriptAlternative> copy = new java.util.ArrayList<>(alternatives.size());
        for (TranscriptAlternative a : alternatives) {
            copy.add(java.util.Objects.requireNonNull(a));
        }
        this.alternatives = java.util.Collections.unmodifiableList(copy);
        this.partial = partial;
    }

    public java.util.List<TranscriptAlternative> getAlternatives() {
        return java.util.Collections.unmodifiableList(alternatives);
    }

    public LanguageCode getTargetLanguage() {
        return targetLanguage;
    }

    public boolean isPartial() {
        return partial;
    }
}
