/*
 * Holds provider settings (id, credentials, endpoints, capabilities and an Android Context) plus a
 * string option map that can still change after construction. The constructor validates the id and
 * capabilities, copies the non-null option entries into a ConcurrentHashMap and exposes that map
 * only through an unmodifiable view. As a result, putOption is the only way to change options, and
 * its changes show through getOptions. The nested Builder gathers the same values, collecting
 * capability flags and quotas field by field, and build passes them to the constructor.
 */
package provider;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider 初始化时使用的配置。
 */
public final class ProviderConfig {

    /**
     * Supplies a key; the config only stores and returns this source and never calls getKey
     * itself.
     */
    public interface CredentialSource {
        String getKey();
    }

    private final String providerId;
    private final String apiKey;
    private final String baseUrl;
    private final String appId;
    private final String endpoint;
    private final ProviderCapabilities capabilities;
    /**
     * A read-only view over mutableOptions rather than a copy: callers of getOptions see later
     * putOption updates but cannot write through the view.
     */
    private final Map<String, String> options;
    /**
     * ConcurrentHashMap lets putOption run while other threads read getOptions. It rejects null
     * keys and values, which is why the constructor filters them out and putOption removes entries
     * instead of storing null.
     */
    private final Map<String, String> mutableOptions;
    /**
     * Holds the application context rather than the one passed in, so an Activity handed to the
     * config is not kept alive by it.
     */
    private final Context context;
    private final CredentialSource credentialSource;

    public ProviderConfig(String providerId,
                          String apiKey,
                          String baseUrl,
                          String appId,
                          String endpoint,
                          ProviderCapabilities capabilities,
                          Map<String, String> options,
                          Context context,
                          CredentialSource credentialSource) {
        // isBlank treats whitespace-only ids such as "  " as empty. The Builder checks only for
        // null, so a blank id given to the Builder fails here, at build().
        if (providerId == null || providerId.isBlank()) {
            throw new IllegalArgumentException("providerId 不能为空");
        }
        if (capabilities == null) {
            throw new IllegalArgumentException("capabilities 不能为空");
        }
        this.providerId = providerId;
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.endpoint = endpoint;
        this.capabilities = capabilities;
        this.mutableOptions = new ConcurrentHashMap<>();
        // Entries with a null key or value are dropped instead of failing; for example, {a=1,
        // b=null} becomes {a=1}.
        if (options != null) {
            for (Map.Entry<String, String> entry : options.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    this.mutableOptions.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.options = Collections.unmodifiableMap(mutableOptions);
        // A null context is allowed and stays null.
        this.context = context == null ? null : context.getApplicationContext();
        this.credentialSource = credentialSource;
    }

    public CredentialSource getCredentialSource() {
        return credentialSource;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Context getContext() {
        return context;
    }

    public ProviderCapabilities getCapabilities() {
        return capabilities;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 动态更新 options。
     */
    public void putOption(String key, String value) {
        // Null or blank keys are ignored without any error.
        if (key == null || key.isBlank()) {
            return;
        }
        // A null or blank value deletes the key; for example, putOption("lang", " ") removes
        // "lang". An empty or whitespace string can therefore never be stored.
        if (value == null || value.isBlank()) {
            mutableOptions.remove(key);
        } else {
            mutableOptions.put(key, value);
        }
    }

    /**
     * All flags start false and all limits start at zero, so a capability stays off unless
     * setCapabilities or setCapabilityLimit turns it on.
     */
    public static final class Builder {
        private final String providerId;
        private CredentialSource credentialSource;
        private String apiKey;
        private String baseUrl;
        private String appId;
        private Context context;
        private String endpoint;
        private boolean recognitionEnabled;
        private boolean streamingRecognitionEnabled;
        private boolean translationEnabled;
        private boolean synthesisEnabled;
        private boolean llmEnabled;
        private boolean imageGenerationEnabled;
        private boolean interpretationEnabled;
        private boolean multimodalChatEnabled;
        private boolean memoryConversationEnabled;
        private int recognitionLimit;
        private int streamingRecognitionLimit;
        private int translationLimit;
        private int synthesisLimit;
        private int llmLimit;
        private int imageGenerationLimit;
        private int interpretationLimit;
        private int multimodalChatLimit;
        private int memoryConversationLimit;
        /**
         * A plain HashMap that accepts null keys and values; any such entries are discarded when
         * build passes the map to the ProviderConfig constructor.
         */
        private Map<String, String> options;

        public Builder(String providerId) {
            // Only null is rejected here; a blank id is caught later by the ProviderConfig
            // constructor during build.
            Objects.requireNonNull(providerId, "providerId 不能为空");
            this.providerId = providerId;
            this.options = new HashMap<>();
        }

        public Builder setCredentialSource(CredentialSource credentialSource) {
            this.credentialSource = credentialSource;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * 传入 Context，构建时取其 Application Context。
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Overwrites every flag and limit with the given values, so calling this after
         * setCapabilityLimit discards that earlier quota. A null argument leaves the current
         * values unchanged.
         */
        public Builder setCapabilities(ProviderCapabilities capabilities) {
            if (capabilities == null) {
                return this;
            }
            recognitionEnabled = capabilities.isRecognitionEnabled();
            streamingRecognitionEnabled = capabilities.isStreamingRecognitionEnabled();
            translationEnabled = capabilities.isTranslationEnabled();
            synthesisEnabled = capabilities.isSynthesisEnabled();
            recognitionLimit = capabilities.getRecognitionLimit();
            streamingRecognitionLimit = capabilities.getStreamingRecognitionLimit();
            translationLimit = capabilities.getTranslationLimit();
            synthesisLimit = capabilities.getSynthesisLimit();
            llmEnabled = capabilities.isLlmEnabled();
            llmLimit = capabilities.getLlmLimit();
            imageGenerationEnabled = capabilities.isImageGenerationEnabled();
            imageGenerationLimit = capabilities.getImageGenerationLimit();
            interpretationEnabled = capabilities.isInterpretationEnabled();
            interpretationLimit = capabilities.getInterpretationLimit();
            multimodalChatEnabled = capabilities.isMultimodalChatEnabled();
            multimodalChatLimit = capabilities.getMultimodalChatLimit();
            memoryConversationEnabled = capabilities.isMemoryConversationEnabled();
            memoryConversationLimit = capabilities.getMemoryConversationLimit();
            return this;
        }

        /**
         * Enables the capability as well as setting its quota, so this method cannot set a limit
         * while leaving the capability disabled. The quota is stored as given with no range check,
         * so zero or negative values pass through unchanged.
         */
        public Builder setCapabilityLimit(Capability capability, int quota) {
            if (capability == null) {
                return this;
            }
            switch (capability) {
                case RECOGNITION:
                    recognitionEnabled = true;
                    recognitionLimit = quota;
                    break;
                case STREAMING_RECOGNITION:
                    streamingRecognitionEnabled = true;
                    streamingRecognitionLimit = quota;
                    break;
                case TRANSLATION:
                    translationEnabled = true;
                    translationLimit = quota;
                    break;
                case SYNTHESIS:
                    synthesisEnabled = true;
                    synthesisLimit = quota;
                    break;
                case LLM:
                    llmEnabled = true;
                    llmLimit = quota;
                    break;
                case IMAGE_GENERATION:
                    imageGenerationEnabled = true;
                    imageGenerationLimit = quota;
                    break;
                case INTERPRETATION:
                    interpretationEnabled = true;
                    interpretationLimit = quota;
                    break;
                case MULTIMODAL_CHAT:
                    multimodalChatEnabled = true;
                    multimodalChatLimit = quota;
                    break;
                case MEMORY_CONVERSATION:
                    memoryConversationEnabled = true;
                    memoryConversationLimit = quota;
                    break;
                default:
                    break;
            }
            return this;
        }

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Merges into the existing map, so keys already present are overwritten by the values in
         * extraOptions. A null or empty map changes nothing.
         */
        public Builder putOptions(Map<String, String> extraOptions) {
            if (extraOptions != null && !extraOptions.isEmpty()) {
                if (this.options == null) {
                    this.options = new HashMap<>();
                }
                this.options.putAll(extraOptions);
            }
            return this;
        }

        /**
         * Replaces all options with a copy, so later changes to the caller's map do not affect the
         * Builder; passing null clears all options.
         */
        public Builder setOptions(Map<String, String> options) {
            this.options = options == null ? new HashMap<>() : new HashMap<>(options);
            return this;
        }

        /**
         * Stores even null keys or values, and the ProviderConfig constructor drops those entries
         * later. This differs from ProviderConfig.putOption, which deletes a key when the value is
         * blank.
         */
        public Builder putOption(String key, String value) {
            if (options == null) {
                options = new HashMap<>();
            }
            options.put(key, value);
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Each call creates a new ProviderCapabilities from the current fields. The constructor
         * copies the options into its own map, so the Builder can be changed and reused without
         * affecting configs already built.
         */
        public ProviderConfig build() {
            ProviderCapabilities capabilities = new ProviderCapabilities(
                    recognitionEnabled,
                    streamingRecognitionEnabled,
                    translationEnabled,
                    synthesisEnabled,
                    llmEnabled,
                    imageGenerationEnabled,
                    interpretationEnabled,
                    multimodalChatEnabled,
                    memoryConversationEnabled,
                    recognitionLimit,
                    streamingRecognitionLimit,
                    translationLimit,
                    synthesisLimit,
                    llmLimit,
                    imageGenerationLimit,
                    interpretationLimit,
                    multimodalChatLimit,
                    memoryConversationLimit
            );
            return new ProviderConfig(providerId, apiKey, baseUrl, appId, endpoint, capabilities, options, context,
                    credentialSource);
        }
    }
}
