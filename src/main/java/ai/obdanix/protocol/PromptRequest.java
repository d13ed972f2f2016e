/*
 * Carries a prompt with optional context, a streaming flag and an optional label; the shorter
 * constructors default to no context, no streaming and no label.
 */
package ai.obdanix.protocol;

/**
 * Prompt request.
 */
public final class PromptRequest {

    private final String prompt;
    private final String context;
    private final boolean streaming;
    private final String label;

    public PromptRequest(final String prompt) {
        this(prompt, null, false, null);
    }

    public PromptRequest(final String prompt, final String context, final boolean streaming) {
        this(prompt, context, streaming, null);
    }

    /**
     * Only the prompt is checked; context and label are kept as given, including null or blank
     * values.
     */
    public PromptRequest(final String prompt, final String context, final boolean streaming, final String label) {
        if (prompt == null || prompt.isBlank()) {
            throw new IllegalArgumentException("prompt 不能为空");
        }
        this.prompt = prompt;
        this.context = context;
        this.streaming = streaming;
        this.label = label;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getContext() {
        return context;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getLabel() {
        return label;
    }
}
