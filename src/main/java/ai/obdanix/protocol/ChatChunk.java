package ai.obdanix.protocol;

/**
 * One piece of a streamed LLM reply: answer text, reasoning text, and whether it ends the reply.
 */
public final class ChatChunk {
    private final String content;
    private final String reasoning;
    private final boolean finalChunk;

    public ChatChunk(String content, String reasoning, boolean finalChunk) {
        this.content = content;
        this.reasoning = reasoning;
        this.finalChunk = finalChunk;
    }

    public String getContent() {
        return content;
    }

    public String getReasoning() {
        return reasoning;
    }

    public boolean isFinal() {
        return finalChunk;
    }
}
