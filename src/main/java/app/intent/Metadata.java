/*
 * Immutable descriptive record. Title, subtitle, label and source are trimmed, with blank or null
 * becoming null, and the tags list is copied into a read-only list.
 */
package app.intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Metadata {
    private final String title;
    private final String subtitle;
    private final String label;
    private final List<String> tags;
    private final String source;

    public Metadata(String title, String subtitle, String label, List<String> tags, String source) {
        this.title = firstNonEmpty(title);
        this.subtitle = firstNonEmpty(subtitle);
        this.label = firstNonEmpty(label);
        // A null list becomes an empty list, never null. A null element throws
        // NullPointerException, so construction fails as a whole rather than storing a partial
        // list. The copy shields the record from later changes to the caller's list.
        if (tags == null) {
            this.tags = Collections.emptyList();
        } else {
            List<String> copy = new ArrayList<>(tags.size());
            for (String tag : tags) {
                Objects.requireNonNull(tag);
                copy.add(tag);
            }
            this.tags = Collections.unmodifiableList(copy);
        }
        this.source = firstNonEmpty(source);
    }

    /**
     * Returns the trimmed value when it has non-whitespace content, else null; " \t" gives null.
     */
    private static String firstNonEmpty(String context) {
        if (charSequenceHasAny(context))
            return context.trim();
        return null;
    }

    private static boolean charSequenceHasAny(String text) {
        if (text == null)
            return false;
        int length = text.length();
        int offset = 0;
        while (offset < length) {
            int inset = text.codePointAt(offset);
            if (!Character.isWhitespace(inset))
                return true;
            offset += Character.charCount(inset);
        }
        return false;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getLabel() {
        return this.label;
    }

    public List<String> getTags() {
        return Collections.unmodifiableList(this.tags);
    }

    public String getSource() {
        return this.source;
    }

    public String getTitle() {
        return this.title;
    }
}
