/*
 * Starts one streaming chat call per startCall. It builds the JSON request, opens a WebSocket on
 * the provider's single OkHttpClient, and hands both to a ChatWebSocketListener, which from then
 * on makes every observer callback. Domain, tools, temperature and max tokens are read from the
 * options once in the constructor. The URL is worked out again on each call. Any failure before
 * connecting goes to the observer's onError, and the call returns an inert ErrorStream. release
 * shuts down the shared client.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import http.DnsResolution;
import sdk.api.CallStarter;
import sdk.api.StreamHandle;
import sdk.api.StreamObserver;
import java.util.Map;
import java.util.Objects;
import app.logging.TaggedLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import ai.obdanix.protocol.PromptRequest;
import provider.ProviderConfig;
import provider.Releasable;

/**
 * LLM chat provider over a text WebSocket.
 * <p>
 * Each call opens a WebSocket, sends one chat request built from the prompt as the user message
 * and streams the replies to the observer. The URL comes from the resolver or from the
 * {@code telmeza.llm.url} / base URL options; a resolved token is appended to it. Domain, tools,
 * temperature and max tokens are read from the config options, and domain and tools may be
 * overridden per call.
 */
public final class LlmChatProvider implements CallStarter, Releasable {

    /**
     * Used when neither the per-call context nor the domain option is set.
     */
    private static final String DEFAULT_DOMAIN = "xdeepseekv3";

    /**
     * Appended to base URLs that do not already contain /ws/chat/.
     */
    private static final String CHAT_PATH = "/ws/chat/deepseek";

    private static final String STOP_MESSAGE = "{\"type\":\"stop\"}";
    /**
     * Sent as tools when a prompt has no label but reports isStreaming.
     */
    private static final String WEB_SEARCH_TOOLS =
            "[{\"type\":\"web_search\",\"web_search\":{\"enable\":true,\"show_ref_label\":false,\"search_mode\":\"normal\"}}]";

    /**
     * An explicit URL under this key wins over both base URL keys and the config endpoint.
     */
    private static final String URL_KEY = "telmeza.llm.url";
    private static final String BASE_URL_KEY = "telmeza.llm.baseUrl";
    private static final String GLOBAL_BASE_URL_KEY = "telmeza.baseUrl";
    private static final String DOMAIN_KEY = "telmeza.llm.domain";
    private static final String TOOLS_KEY = "telmeza.llm.tools";
    private static final String TEMPERATURE_KEY = "telmeza.llm.temperature";
    private static final String MAX_TOKENS_KEY = "telmeza.llm.maxTokens";

    private final TaggedLogger log = TaggedLogger.forClass(LlmChatProvider.class);
    private final ProviderConfig config;

    private final TokenResolver resolver;
    private final OkHttpClient client;
    private final String domain;
    private final String tools;
    private final Float temperature;

    private final Integer maxTokens;

    public LlmChatProvider(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    public LlmChatProvider(ProviderConfig config, TokenResolver resolver) {
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        // Every call of this provider shares this one client. Each call gets its own
        // WsEventLogger, and host names resolve through DnsResolution.resolve.
        this.client = new OkHttpClient.Builder()
                .eventListenerFactory(call -> new WsEventLogger(this.log, "llm"))
                .dns(DnsResolution::resolve)
                .addNetworkInterceptor(new WsTcpLogInterceptor(this.log, "llm"))
                .build();

        // Configuration is resolved once here so the call flow works only with fields.
        Map<String, String> opts = config.getOptions();
        // A blank domain falls back to DEFAULT_DOMAIN. A null temperature or maxTokens keeps that
        // key out of the request entirely.
        this.domain = valueOrDefault(opts.get(DOMAIN_KEY), DEFAULT_DOMAIN);
        // Kept as raw text and parsed on each call in resolveTools. Invalid tools JSON therefore
        // surfaces as a per-call onError rather than failing construction.
        this.tools = firstNonBlank(opts.get(TOOLS_KEY));
        this.temperature = parseTemperature(opts.get(TEMPERATURE_KEY));
        this.maxTokens = parseMaxTokens(opts.get(MAX_TOKENS_KEY));
    }

    /**
     * Lets ChatWebSocketListener log through this provider's tagged logger.
     */
    public static TaggedLogger getLog(LlmChatProvider provider) {
        return provider.log;
    }

    @Override
    public StreamHandle startCall(PromptRequest prompt,
                            StreamObserver callback) {
        StreamHandle stream = ErrorStream.STATE_IDLE;
        Objects.requireNonNull(prompt, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        String resolvedUrl = resolveWebSocketUrl();
        // When no source yields a URL, the observer is told and nothing is connected.
        if (TokenResolver.isBlank(resolvedUrl)) {
            callback.onError(new IllegalStateException("Veltra LLM url unavailable"));
            return stream;
        }
        String requestJson;
        try {
            // parseTools can throw IllegalArgumentException for bad tools JSON, which lands here
            // as "Build LLM request failed".
            requestJson = buildChatRequest(prompt).toString();
        } catch (Exception e) {
            callback.onError(new IllegalArgumentException("Build LLM request failed: " + e.getMessage(), e));
            return stream;
        }

        ChatWebSocketListener listener = new ChatWebSocketListener(this, callback, requestJson);
        this.log.info("ws_connect_begin " + HttpDiagnostics.describeEndpoint("llm", resolvedUrl)
                + " " + HttpDiagnostics.describeProxyRoutes(this.client, resolvedUrl));

        Request request = new Request.Builder().url(resolvedUrl).build();
        // newWebSocket connects asynchronously, so callbacks may run before this assignment.
        // onOpen uses its own WebSocket argument, and the listener skips closing while socket is
        // still null.
        listener.socket = this.client.newWebSocket(request, listener);
        return listener;
    }

    /**
     * Order: the explicit URL as given; then the first non-blank of the LLM base URL, the global
     * base URL and the config endpoint. A base with /ws/chat/ is used as is. A ws, wss, http or
     * https base gets CHAT_PATH appended. Any other scheme gives null. Every result passes through
     * LangHostRouter.routeUrl.
     */
    private String resolveUrl() {
        String explicitUrl = firstNonBlank(readOption(URL_KEY));
        if (!TokenResolver.isBlank(explicitUrl)) {
            return LangHostRouter.routeUrl(explicitUrl.trim());
        }
        String baseUrl = firstNonBlank(
                readOption(BASE_URL_KEY),
                readOption(GLOBAL_BASE_URL_KEY),
                this.config.getEndpoint()
        );
        if (TokenResolver.isBlank(baseUrl)) {
            return null;
        }
        String normalized = baseUrl.trim();
        if (normalized.contains("/ws/chat/")) {
            return LangHostRouter.routeUrl(normalized);
        }
        if (normalized.startsWith("ws://") || normalized.startsWith("wss://")) {
            return LangHostRouter.routeUrl(appendPath(normalized, CHAT_PATH));
        }
        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            return LangHostRouter.routeUrl(appendPath(normalized, CHAT_PATH));
        }
        return null;
    }

    private String resolveWebSocketUrl() {
        // The resolver's LLM endpoint takes priority; the options are read only when it is blank.
        String url = this.resolver.endpointFor(ApiService.LLM);
        if (TokenResolver.isBlank(url)) {
            url = resolveUrl();
        }
        if (TokenResolver.isBlank(url)) {
            return null;
        }
        // The scheme is converted before the token is added, so an http URL from either source
        // ends up as ws with the token.
        String endpoint = toWebSocketScheme(url.trim());
        String token = this.resolver.resolveToken(ApiService.LLM);
        if (!TokenResolver.isBlank(token)) {
            return TokenResolver.appendToken(endpoint, token.trim());
        }
        return endpoint;
    }

    private String toWebSocketScheme(String endpoint) {
        // Preserve any existing websocket scheme; translate HTTP(S) to their
        // ws(s) equivalents.
        String current = endpoint;
        if (current.startsWith("ws://") || current.startsWith("wss://")) {
            return current;
        }
        if (current.startsWith("https://")) {
            return "wss://" + current.substring("https://".length());
        }
        if (current.startsWith("http://")) {
            return "ws://" + current.substring("http://".length());
        }
        return current;
    }

    private JSONObject buildChatRequest(PromptRequest prompt) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("type", "chat");
        request.put("request", buildPayload(prompt));
        return request;
    }

    /**
     * Shape: header is an empty object; parameter.chat holds domain and the optional tools,
     * temperature and max_tokens; payload.message.text is a one-element array with the prompt as
     * the user message.
     */
    private JSONObject buildPayload(PromptRequest prompt) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("header", new JSONObject());

        JSONObject chat = new JSONObject();
        chat.put("domain", resolveDomain(prompt));
        Object tools = resolveTools(prompt);
        if (tools != null) chat.put("tools", tools);
        if (this.temperature != null) chat.put("temperature", this.temperature);
        if (this.maxTokens != null) chat.put("max_tokens", this.maxTokens);
        JSONObject parameter = new JSONObject();
        parameter.put("chat", chat);
        payload.put("parameter", parameter);

        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", prompt.getPrompt());
        JSONArray textArray = new JSONArray();
        textArray.put(message);
        JSONObject text = new JSONObject();
        text.put("text", textArray);

        JSONObject inputPayload = new JSONObject();
        inputPayload.put("message", text);
        payload.put("payload", inputPayload);
        return payload;
    }

    /**
     * Priority: the prompt's label as tools JSON, then the web search tools when isStreaming, then
     * the configured tools, otherwise none.
     */
    private Object resolveTools(PromptRequest prompt) {
        String perCall = prompt.getLabel();
        if (!TokenResolver.isBlank(perCall)) {
            return parseTools(perCall);
        }
        if (prompt.isStreaming()) {
            return parseTools(WEB_SEARCH_TOOLS);
        }
        if (!TokenResolver.isBlank(this.tools)) {
            return parseTools(this.tools);
        }
        return null;
    }

    /**
     * Blank input gives null. Scalar JSON such as true or 5 throws "must be JSON array/object",
     * and unparsable text throws "Invalid toolsJson".
     */
    private Object parseTools(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        try {
            Object parsed = new JSONTokener(normalized).nextValue();
            if (parsed instanceof JSONArray || parsed instanceof JSONObject) {
                return parsed;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid toolsJson: " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("toolsJson must be JSON array/object");
    }

    /**
     * A non-blank per-call context, trimmed, replaces the configured domain for this call only.
     */
    private String resolveDomain(PromptRequest prompt) {
        String perCall = prompt.getContext();
        if (!TokenResolver.isBlank(perCall)) {
            return perCall.trim();
        }
        return this.domain;
    }

    /**
     * No range check is made. Text that is not a number logs a warning and leaves temperature out
     * of the request.
     */
    private Float parseTemperature(String raw) {
        if (TokenResolver.isBlank(raw)) return null;
        try {
            return Float.parseFloat(raw.trim());
        } catch (NumberFormatException ignored) {
            this.log.warn("Ignore invalid float metadata: " + raw);
            return null;
        }
    }

    private Integer parseMaxTokens(String raw) {
        if (TokenResolver.isBlank(raw)) return null;
        try {
            int v = Integer.parseInt(raw.trim());
            // Zero and negative values are dropped like invalid text: "0" gives null and "512"
            // gives 512.
            return v > 0 ? Integer.valueOf(v) : null;
        } catch (NumberFormatException ignored) {
            this.log.warn("Ignore invalid int metadata: " + raw);
            return null;
        }
    }

    private String readOption(String key) {
        Map<String, String> options = this.config.getOptions();
        // A null or empty options map reads as null for every key.
        return options == null || options.isEmpty() ? null : options.get(key);
    }

    private String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            // Returns the first non-blank value, trimmed; later arguments are fallbacks.
            if (!TokenResolver.isBlank(value)) return value.trim();
        }
        return null;
    }

    private String valueOrDefault(String value, String fallback) {
        return !TokenResolver.isBlank(value) ? value.trim() : fallback;
    }

    /** Returns the value under {@code key} as a string, or null when it is absent or JSON null. */
    public static String optNonNullString(JSONObject object, String key) {
        // Numbers and booleans are converted with String.valueOf, so 5 becomes "5". An empty
        // string comes back as "" rather than null.
        if (object != null && key != null && object.has(key) && !object.isNull(key)) {
            Object value = object.opt(key);
            if (value != null && value != JSONObject.NULL) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    private String appendPath(String endpoint, String path) {
        int queryIndex = endpoint.indexOf('?');
        String base = queryIndex >= 0 ? endpoint.substring(0, queryIndex) : endpoint;
        String query = queryIndex >= 0 ? endpoint.substring(queryIndex) : "";
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path + query;
    }

    @Override
    public void release() {
        // Every socket opened by startCall uses this one client.
        ExecutorUtils.shutdown(this.client);
    }
}
