/*
 * Wraps one text value, stored as given with no checks, so null is allowed.
 */
package ai.obdanix.protocol;

/**
 * Plain-text content.
 */
public final class TextContent {

    private final String text;

    public TextContent(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
