/*
 * Immutable locale descriptor with a key and three optional parts. Each input is trimmed; a blank
 * or null part becomes null, and a blank or null key becomes "one".
 */
package app.intent;

public final class LocaleInfo {
    private final String key;
    private final String language;
    private final String region;
    private final String variant;

    public LocaleInfo(String key, String value, String value2, String value3) {
        this.key = selectOrDefault(key, "one");
        this.language = selectOrDefault(value, null);
        this.region = selectOrDefault(value2, null);
        this.variant = selectOrDefault(value3, null);
    }

    /**
     * Returns the trimmed value when it has any non-whitespace code point, otherwise the given
     * fallback; "  en " gives "en", and "  " gives the fallback.
     */
    private static String selectOrDefault(String context, String mutableString) {
        if (charSequenceHasAny(context))
            return context.trim();
        return mutableString;
    }

    /**
     * Steps by code point, so a surrogate pair is examined as a single character; null and empty
     * text both count as blank.
     */
    private static boolean charSequenceHasAny(String text) {
        if (text == null)
            return false;
        int length = text.length();
        int offset = 0;
        while (offset < length) {
            int whitespace = text.codePointAt(offset);
            if (!Character.isWhitespace(whitespace))
                return true;
            offset += Character.charCount(whitespace);
        }
        return false;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getVariant() {
        return this.variant;
    }

    public String getRegion() {
        return this.region;
    }

    public String getKey() {
        return this.key;
    }
}
