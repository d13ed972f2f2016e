/*
 * Holds, for one provider, whether each of nine services is enabled and its numeric limit. All
 * eighteen values are set once by the constructor and read back by getters that only return them.
 */
package provider;

/**
 * Immutable set of what a provider offers: one flag and one quota per {@link Capability}.
 */
public final class ProviderCapabilities {
    /**
     * Service flags, in the order the constructor takes them: recognition, streaming recognition,
     * translation, synthesis, llm, image generation, interpretation, multimodal chat and memory
     * conversation.
     */
    private final boolean recognitionEnabled;
    private final boolean streamingRecognitionEnabled;
    private final boolean translationEnabled;
    private final boolean synthesisEnabled;
    private final boolean llmEnabled;
    private final boolean imageGenerationEnabled;
    private final boolean interpretationEnabled;
    private final boolean multimodalChatEnabled;
    private final boolean memoryConversationEnabled;
    /**
     * Limits, one per service, in the same order as the flags.
     */
    private final int recognitionLimit;
    private final int streamingRecognitionLimit;
    private final int translationLimit;
    private final int synthesisLimit;
    private final int llmLimit;
    private final int imageGenerationLimit;
    private final int interpretationLimit;
    private final int multimodalChatLimit;
    private final int memoryConversationLimit;

    /**
     * All nine flags come first, then the nine limits, so each service's limit sits nine places
     * after its flag: translationEnabled is argument 3 and translationLimit is argument 12.
     * Neighbouring arguments share a type, so swapped arguments still compile.
     */
    public ProviderCapabilities(boolean recognitionEnabled,
                                boolean streamingRecognitionEnabled,
                                boolean translationEnabled,
                                boolean synthesisEnabled,
                                boolean llmEnabled,
                                boolean imageGenerationEnabled,
                                boolean interpretationEnabled,
                                boolean multimodalChatEnabled,
                                boolean memoryConversationEnabled,
                                int recognitionLimit,
                                int streamingRecognitionLimit,
                                int translationLimit,
                                int synthesisLimit,
                                int llmLimit,
                                int imageGenerationLimit,
                                int interpretationLimit,
                                int multimodalChatLimit,
                                int memoryConversationLimit) {
        // Values are kept as given, with no range check: a zero or negative limit, or a limit on a
        // disabled service, is stored unchanged.
        this.recognitionEnabled = recognitionEnabled;
        this.streamingRecognitionEnabled = streamingRecognitionEnabled;
        this.translationEnabled = translationEnabled;
        this.synthesisEnabled = synthesisEnabled;
        this.llmEnabled = llmEnabled;
        this.imageGenerationEnabled = imageGenerationEnabled;
        this.interpretationEnabled = interpretationEnabled;
        this.multimodalChatEnabled = multimodalChatEnabled;
        this.memoryConversationEnabled = memoryConversationEnabled;
        this.recognitionLimit = recognitionLimit;
        this.streamingRecognitionLimit = streamingRecognitionLimit;
        this.translationLimit = translationLimit;
        this.synthesisLimit = synthesisLimit;
        this.llmLimit = llmLimit;
        this.imageGenerationLimit = imageGenerationLimit;
        this.interpretationLimit = interpretationLimit;
        this.multimodalChatLimit = multimodalChatLimit;
        this.memoryConversationLimit = memoryConversationLimit;
    }

    /**
     * The getters come in a flag and limit pair for each service, unlike the grouped fields.
     */
    public boolean isRecognitionEnabled() {
        return recognitionEnabled;
    }

    /**
     * The limit is returned whatever the flag is, because this getter does not look at
     * recognitionEnabled.
     */
    public int getRecognitionLimit() {
        return recognitionLimit;
    }

    public boolean isStreamingRecognitionEnabled() {
        return streamingRecognitionEnabled;
    }

    public int getStreamingRecognitionLimit() {
        return streamingRecognitionLimit;
    }

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    public int getTranslationLimit() {
        return translationLimit;
    }

    /**
     * Synthesis pairs argument 4, its flag, with argument 13, its limit.
     */
    public boolean isSynthesisEnabled() {
        return synthesisEnabled;
    }

    public int getSynthesisLimit() {
        return synthesisLimit;
    }

    public boolean isLlmEnabled() {
        return llmEnabled;
    }

    /**
     * llmLimit is returned as stored, like every other limit.
     */
    public int getLlmLimit() {
        return llmLimit;
    }

    public boolean isImageGenerationEnabled() {
        return imageGenerationEnabled;
    }

    public int getImageGenerationLimit() {
        return imageGenerationLimit;
    }

    /**
     * Interpretation is argument 7 as a flag and argument 16 as a limit.
     */
    public boolean isInterpretationEnabled() {
        return interpretationEnabled;
    }

    public int getInterpretationLimit() {
        return interpretationLimit;
    }

    public boolean isMultimodalChatEnabled() {
        return multimodalChatEnabled;
    }

    public int getMultimodalChatLimit() {
        return multimodalChatLimit;
    }

    /**
     * The last pair, memory conversation, is argument 9 for its flag and argument 18 for its
     * limit.
     */
    public boolean isMemoryConversationEnabled() {
        return memoryConversationEnabled;
    }

    public int getMemoryConversationLimit() {
        return memoryConversationLimit;
    }
}
