/*
 * Wraps a non-blank language tag and splits it at the first hyphen into a language part and the
 * remainder.
 */
package ai.obdanix.protocol;

import java.util.Locale;
import java.util.Objects;

/**
 * BCP-47 language tag with convenience accessors.
 *
 * <p>Equality is case-insensitive on the tag; the hash code lowercases the tag with
 * {@link Locale#ROOT} so that it agrees with equality.
 */
public final class LanguageCode {

    private final String tag;

    public LanguageCode(final String tag) {
        if (tag == null || tag.isBlank()) {
            throw new IllegalArgumentException("Language code cannot be null or blank");
        }
        // The tag is kept exactly as given, without trimming or case change, and getTag and
        // toString return it unchanged.
        this.tag = tag;
    }

    public static LanguageCode fromLocale(final Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("Locale cannot be null");
        }
        return new LanguageCode(locale.toLanguageTag());
    }

    /**
     * Returns the text before the first hyphen; "en-US" gives "en". With no hyphen, or a hyphen at
     * the start, the whole tag is returned.
     */
    public String getLanguage() {
        final int separatorIndex = tag.indexOf('-');
        return separatorIndex > 0 ? tag.substring(0, separatorIndex) : tag;
    }

    /**
     * Returns everything after the first hyphen, so "zh-Hant-TW" gives "Hant-TW". With no hyphen,
     * a leading one, or a trailing one as in "en-", it returns an empty string.
     */
    public String getRegion() {
        final int separatorIndex = tag.indexOf('-');
        if (separatorIndex > 0 && separatorIndex < tag.length() - 1) {
            return tag.substring(separatorIndex + 1);
        }
        return "";
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LanguageCode)) {
            return false;
        }
        final LanguageCode that = (LanguageCode) other;
        return tag.equalsIgnoreCase(that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return tag;
    }
}
