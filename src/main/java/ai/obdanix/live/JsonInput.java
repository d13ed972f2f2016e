/*
 * Pairs content with its JSON text, rejecting a null or blank value for either.
 */
package ai.obdanix.live;

public final class JsonInput {
    private final String content;
    private final String jsonText;

    /**
     * Both strings are stored untrimmed; only null or whitespace-only values throw
     * IllegalArgumentException.
     */
    public JsonInput(String content, String jsonText) {
        if (content == null || content.isBlank()) {
            throw new IllegalArgumentException("content cannot be null or blank");
        }
        if (jsonText == null || jsonText.isBlank()) {
            throw new IllegalArgumentException("jsonText cannot be null or blank");
        }
        this.content = content;
        this.jsonText = jsonText;
    }

    public String getContent() {
        return content;
    }

    public String getJsonText() {
        return jsonText;
    }
}
