/*
 * Holds non-blank text content with an optional label.
 */
package ai.obdanix.live;

public final class TextInput {
    private final String content;
    private final String label;

    public TextInput(String content) {
        this(content, null);
    }

    /**
     * Content is stored untrimmed, so " hi " keeps its spaces; the label is neither checked nor
     * trimmed and may be null.
     */
    public TextInput(String content, String label) {
        if (content == null || content.isBlank()) {
            throw new IllegalArgumentException("content cannot be null or blank");
        }
        this.content = content;
        this.label = label;
    }

    public String getContent() {
        return content;
    }

    public String getLabel() {
        return label;
    }
}
