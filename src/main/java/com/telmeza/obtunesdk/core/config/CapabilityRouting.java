/*
 * Maps each capability to one configured endpoint string and keeps an immutable copy of a provider
 * list that must not be null or empty. Endpoints are stored as given and checked only on lookup,
 * where null and whitespace-only values both count as missing.
 */
package com.telmeza.obtunesdk.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import provider.Capability;
import provider.ProviderConfig;

/**
 * Selects backend endpoints for the supported capabilities.
 */
public final class CapabilityRouting {
    private final String recognition;
    private final String streamingRecognition;
    private final String translation;
    private final String synthesis;
    private final String llm;
    private final String imageGeneration;
    private final String interpretation;
    /**
     * Copied before wrapping, so later changes to the caller's list do not show through
     * getProviders.
     */
    private final List<ProviderConfig> providers;

    public CapabilityRouting(
            List<ProviderConfig> providers,
            String recognitionEndpoint,
            String streamingRecognitionEndpoint,
            String translationEndpoint,
            String synthesisEndpoint,
            String llmEndpoint,
            String imageEndpoint,
            String interpretationEndpoint) {
        if (providers == null || providers.isEmpty()) {
            throw new IllegalArgumentException("providers \u4e0d\u80fd\u4e3a\u7a7a");
        }
        this.providers = Collections.unmodifiableList(new ArrayList<>(providers));
        this.recognition = recognitionEndpoint;
        this.streamingRecognition = streamingRecognitionEndpoint;
        this.translation = translationEndpoint;
        this.synthesis = synthesisEndpoint;
        this.llm = llmEndpoint;
        this.imageGeneration = imageEndpoint;
        this.interpretation = interpretationEndpoint;
    }

    private Optional<String> nonBlank(String s) {
        if (s != null) {
            for (int index = 0; index < s.length(); ) {
                final int codePoint = s.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    return Optional.of(s);
                }
                index += Character.charCount(codePoint);
            }
        }
        return Optional.empty();
    }

    /**
     * A null capability throws NullPointerException rather than returning empty.
     */
    public Optional<String> findEndpoint(Capability capability) {
        Objects.requireNonNull(capability, "capability \u4e0d\u80fd\u4e3a\u7a7a");
        switch (capability) {
            case RECOGNITION:
                return nonBlank(recognition);
            case STREAMING_RECOGNITION:
                return nonBlank(streamingRecognition);
            case TRANSLATION:
                return nonBlank(translation);
            case SYNTHESIS:
                return nonBlank(synthesis);
            case LLM:
                return nonBlank(llm);
            case IMAGE_GENERATION:
                return nonBlank(imageGeneration);
            case INTERPRETATION:
                return nonBlank(interpretation);
            // Any capability without its own case yields empty, the same as a blank endpoint.
            default:
                return Optional.empty();
        }
    }

    /** @return 不可变的提供者列表 */
    public List<ProviderConfig> getProviders() {
        return providers;
    }
}
