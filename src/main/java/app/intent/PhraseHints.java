/*
 * Immutable hint entry for recognition. Four text fields are trimmed, with blank becoming null,
 * the phrases list is filtered and frozen, and boosted is stored as given, possibly null.
 * IntentRecognitionConfig keeps only hints whose hasText is true and turns each one into a
 * ChatRequest.
 */
package app.intent;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import http.FunctionAdapter;

public final class PhraseHints {
    private final String text;
    private final String alternate;
    private final String context;
    private final String label;
    private final List<String> phrases;
    private final Boolean boosted;

    public PhraseHints(String text, String alternate, String context, String label, List<String> phrases,
            Boolean boosted) {
        this.text = firstNonEmpty(text);
        this.alternate = firstNonEmpty(alternate);
        this.context = firstNonEmpty(context);
        this.label = firstNonEmpty(label);
        this.phrases = filterPhrases(phrases);
        this.boosted = boosted;
    }

    /**
     * Public entry that FilterPredicate mode 0 uses to test phrases; true only when the text has a
     * non-whitespace code point.
     */
    public static boolean isNonBlank(String text) {
        return charSequenceHasAny(text);
    }

    private static boolean charSequenceHasAny(String text) {
        if (text == null)
            return false;
        int length = text.length();
        int offset = 0;
        while (offset < length) {
            int probe = text.codePointAt(offset);
            if (!Character.isWhitespace(probe))
                return true;
            offset += Character.charCount(probe);
        }
        return false;
    }

    private static String firstNonEmpty(String min) {
        if (charSequenceHasAny(min))
            return min.trim();
        return null;
    }

    /**
     * Null or empty input yields an empty list. Otherwise, elements failing FilterPredicate mode
     * 0, i.e. null or blank phrases, are dropped, and each remaining one is passed through
     * FunctionAdapter(7).
     */
    private static List<String> filterPhrases(List<String> text) {
        if (text == null || text.isEmpty())
            return Collections.emptyList();
        return Collections.unmodifiableList((List<String>)
                text.stream().filter(new FilterPredicate(0)).map(new FunctionAdapter(7)).collect(Collectors.toList()));
    }

    public Boolean getBoosted() {
        return this.boosted;
    }

    public String getText() {
        return this.text;
    }

    public String getAlternate() {
        return this.alternate;
    }

    public String getLabel() {
        return this.label;
    }

    public List<String> getPhrases() {
        return Collections.unmodifiableList(this.phrases);
    }

    public String getContext() {
        return this.context;
    }

    /**
     * Same as checking that text is non-null, since the constructor already stores null for blank
     * text.
     */
    public boolean hasText() {
        return charSequenceHasAny(this.text);
    }
}
