/*
 * Lists the capabilities ProviderConfig.Builder can enable, each with its own quota.
 */
package provider;

/** 供应商可声明的能力枚举。 */
public enum Capability {
    RECOGNITION,
    STREAMING_RECOGNITION,
    TRANSLATION,
    SYNTHESIS,
    LLM,
    IMAGE_GENERATION,
    INTERPRETATION,
    MULTIMODAL_CHAT,
    MEMORY_CONVERSATION
}
