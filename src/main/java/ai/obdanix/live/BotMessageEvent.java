/*
 * Immutable record of one bot message: the constructor rejects null or blank text, fills a missing
 * or blank kind with "bot_message", turns null speaker or source id into empty strings, and clamps
 * negative durations to zero, so no getter returns null.
 */
package ai.obdanix.live;

public final class BotMessageEvent {
    public static final String KIND_BOT_MESSAGE = "bot_message";
    public static final String EMPTY = "";
    private final String text;
    private final String kind;
    private final String speaker;
    private final String sourceId;
    private final long durationMs;

    public BotMessageEvent(String text) {
        // Short form for a plain message, with no speaker or source and a zero duration.
        this(text, KIND_BOT_MESSAGE, EMPTY, EMPTY, 0L);
    }

    public BotMessageEvent(String text, String kind, String speaker, String sourceId, long durationMs) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text cannot be null or blank");
        }
        this.text = text;
        // The text is kept exactly as given, while kind, speaker and sourceId are trimmed; for
        // example, a kind of "  " becomes "bot_message".
        this.kind = kind == null || kind.isBlank() ? KIND_BOT_MESSAGE : kind.trim();
        this.speaker = speaker == null ? EMPTY : speaker.trim();
        this.sourceId = sourceId == null ? EMPTY : sourceId.trim();
        this.durationMs = Math.max(0L, durationMs);
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getText() {
        return text;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getKind() {
        return kind;
    }
}
