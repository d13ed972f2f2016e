/*
 * Runs memory-store operations on conversation records and session titles over HTTP behind the
 * VoiceTranslateChannel method names. Each public interface method checks the callback, and the
 * request object where one is passed, on the calling thread, then queues a private worker on a
 * cached thread pool. The worker builds the URL with buildUrl and the headers with buildHeaders,
 * sends the call with the shared HttpClient and hands the ApiResponse to onResponse, or any thrown
 * error to onError. The static dispatch methods call the same workers directly on the caller's
 * thread. Endpoint and token are read from the TokenResolver on every request.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ai.obdanix.live.ApiResponse;
import ai.obdanix.live.ConnectionConfig;
import ai.obdanix.live.ConversationRecord;
import ai.obdanix.live.ConversationTurn;
import ai.obdanix.live.ResponseCallback2;
import ai.obdanix.live.ServiceConfig;
import ai.obdanix.live.SessionInfo;
import ai.obdanix.live.VoiceTranslateChannel;
import app.logging.TaggedLogger;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import provider.ProviderConfig;
import provider.Releasable;

/**
 * Memory conversation provider.
 */
public final class MemoryConversationService implements VoiceTranslateChannel, Releasable {
    /**
     * Each path is appended to the resolved memory endpoint by resolveUrl, which avoids repeating
     * a prefix the endpoint already ends with.
     */
    private static final String CONVERSATION_LIST_PATH = "/api/v1/memory/conversation/list";
    private static final String CONVERSATION_SESSION_PATH = "/api/v1/memory/conversation/session";
    private static final String CONVERSATION_SAVE_PATH = "/api/v1/memory/conversation/save";
    private static final String CONVERSATION_UPDATE_PATH = "/api/v1/memory/conversation/update";
    private static final String CONVERSATION_DELETE_PATH = "/api/v1/memory/conversation/delete";
    private static final String CONVERSATION_CLEAR_USER_PATH = "/api/v1/memory/conversation/clear-user";
    private static final String CONVERSATION_CLEAR_SESSION_PATH = "/api/v1/memory/conversation/clear-session";
    private static final String SESSION_TITLE_LIST_PATH = "/api/v1/memory/session-title/list";
    private static final String SESSION_TITLE_CREATE_PATH = "/api/v1/memory/session-title/create";
    private static final String SESSION_TITLE_UPDATE_PATH = "/api/v1/memory/session-title/update";
    private static final String SESSION_TITLE_DELETE_PATH = "/api/v1/memory/session-title/delete";
    /**
     * Ten seconds to connect and thirty to read, applied to every call made through httpClient.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * One client and one pool serve all operations; a cached pool starts threads as calls arrive
     * and reuses idle ones.
     */
    private final HttpClient httpClient = HttpClient.create(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    private final TaggedLogger log = TaggedLogger.forClass(MemoryConversationService.class);
    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(1));
    private final ProviderConfig config;
    private final TokenResolver resolver;

    public MemoryConversationService( ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    public MemoryConversationService(
            ProviderConfig config,
           TokenResolver resolver) {
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
    }

    /**
     * Lists session titles; ConnectionConfig's getters supply page, page size and filters as
     * mapped in listSessionTitles.
     */
    @Override
    public void sendTextRequest(
            ConnectionConfig request,
            ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> listSessionTitles(request, callback));
    }

    /**
     * Saves one conversation turn as a new record.
     */
    @Override
    public void sendTranslateRequest( ConversationTurn request,
                                                  ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> saveConversation(request, callback));
    }

    /**
     * Lists conversation records; ServiceConfig's getters supply page, page size and filters as
     * mapped in listConversations.
     */
    @Override
    public void sendAudioFrame(ServiceConfig request,
            ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> listConversations(request, callback));
    }

    /**
     * Updates an existing conversation record by its id.
     */
    @Override
    public void sendCommit(
            ConversationRecord request,
            ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> updateConversation(request, callback));
    }

    /**
     * Creates a session title; sendConfigRequest sends the same body to the update path instead.
     */
    @Override
    public void sendUpdateRequest( SessionInfo request,
                                                ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> postSessionTitle(request, callback, SESSION_TITLE_CREATE_PATH));
    }

    @Override
    public void sendConfigRequest( SessionInfo request,
                                                 ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> postSessionTitle(request, callback, SESSION_TITLE_UPDATE_PATH));
    }

    /**
     * Clears one session's conversations. The key is not checked here; a null or blank key fails
     * inside clearSession and is reported through onError.
     */
    @Override
    public void sendCancel(String key, ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> clearSession(key, callback));
    }

    /**
     * Fetches the conversations of one session id, with the same blank-key handling as sendCancel.
     */
    @Override
    public void sendClose(String key, ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> getSession(key, callback));
    }

    /**
     * Deletes one conversation record; an id below 1 is rejected on the pool thread and reported
     * through onError.
     */
    @Override
    public void sendPing(long id,  ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> deleteConversation(id, callback));
    }

    /**
     * Deletes one session title, with the same id rule as sendPing.
     */
    @Override
    public void sendDelay(long id,  ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> deleteSessionTitle(id, callback));
    }

    /**
     * Deletes every conversation record of one user id; a blank id is reported through onError.
     */
    @Override
    public void sendTextMessage(String userId,  ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> clearUser(userId, callback));
    }

    // Static entry points for the runnables that carry these calls (ResolverTask, DispatchTask,
    // app.bridge.CallbackRunnable).
    public static void dispatchClearUser(MemoryConversationService service, String userId, ResponseCallback2 callback) {
        // Runs synchronously on the caller's thread without the executor; the callback still gets
        // the outcome because each worker catches every Throwable.
        service.clearUser(userId, callback);
    }

    public static void dispatchGetSession(MemoryConversationService service, String sessionId, ResponseCallback2 callback) {
        service.getSession(sessionId, callback);
    }

    public static void dispatchClearSession(MemoryConversationService service, String sessionId, ResponseCallback2 callback) {
        service.clearSession(sessionId, callback);
    }

    public static void dispatchDeleteSessionTitle(MemoryConversationService service, long id, ResponseCallback2 callback) {
        service.deleteSessionTitle(id, callback);
    }

    public static void dispatchDeleteConversation(MemoryConversationService service, long id, ResponseCallback2 callback) {
        service.deleteConversation(id, callback);
    }

    public static void dispatchPostSessionTitle(MemoryConversationService service, SessionInfo request, ResponseCallback2 callback, String path) {
        service.postSessionTitle(request, callback, path);
    }

    @Override
    public void release() {
        ExecutorUtils.shutdown(executor);
    }

    /**
     * page and page_size are appended unencoded from getWorkers and getCapacity; each filter goes
     * through queryParam, so null or blank ones are left out. Mapping: getApiKey to user_id,
     * getEndpoint to username, getModel to session_id, getVoice to keyword, getRegion to
     * start_time, getLanguage to end_time.
     */
    private void listConversations(ServiceConfig request, ResponseCallback2 callback) {
        try {
            HttpRequest httpRequest = HttpRequest.get(buildUrl(CONVERSATION_LIST_PATH)
                    + "?page=" + request.getWorkers()
                    + "&page_size=" + request.getCapacity()
                    + queryParam("user_id", request.getApiKey())
                    + queryParam("username", request.getEndpoint())
                    + queryParam("session_id", request.getModel())
                    + queryParam("keyword", request.getVoice())
                    + queryParam("start_time", request.getRegion())
                    + queryParam("end_time", request.getLanguage()))
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(execute(httpRequest));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Builds the query as listConversations does: getHost gives user_id, getPath username,
     * getToken session_id and getProtocol keyword.
     */
    private void listSessionTitles(ConnectionConfig request, ResponseCallback2 callback) {
        try {
            HttpRequest httpRequest = HttpRequest.get(buildUrl(SESSION_TITLE_LIST_PATH)
                    + "?page=" + request.getWorkers()
                    + "&page_size=" + request.getCapacity()
                    + queryParam("user_id", request.getHost())
                    + queryParam("username", request.getPath())
                    + queryParam("session_id", request.getToken())
                    + queryParam("keyword", request.getProtocol()))
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(execute(httpRequest));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void getSession(String rawSessionId, ResponseCallback2 callback) {
        try {
            // A blank id throws before any request, so onError gets an IllegalArgumentException
            // naming sessionId; the trimmed id is URL-encoded.
            String sessionId = requireNonBlank(rawSessionId, "sessionId");
            HttpRequest httpRequest = HttpRequest.get(buildUrl(CONVERSATION_SESSION_PATH)
                    + "?session_id=" + urlEncode(sessionId))
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(execute(httpRequest));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void saveConversation(ConversationTurn request, ResponseCallback2 callback) {
        try {
            // user_id, session_id, round_index and content are put directly; username from
            // getContext, ai_reply from getRole and occurred_at from getTag are left out when
            // null.
            JSONObject body = new JSONObject();
            body.put("user_id", request.getUserId());
            putIfNotNull(body, "username", request.getContext());
            body.put("session_id", request.getSessionId());
            body.put("round_index", request.getRoundIndex());
            body.put("content", request.getContent());
            putIfNotNull(body, "ai_reply", request.getRole());
            putIfNotNull(body, "occurred_at", request.getTag());
            callback.onResponse(postJson(CONVERSATION_SAVE_PATH, body));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void updateConversation(ConversationRecord request, ResponseCallback2 callback) {
        try {
            // Only id is always sent; every other field is omitted when null, so the body carries
            // just the fields the record sets. getSessionId fills username, getContent session_id,
            // getModel content and getContext ai_reply.
            JSONObject body = new JSONObject();
            body.put("id", request.getId());
            putIfNotNull(body, "user_id", request.getUserId());
            putIfNotNull(body, "username", request.getSessionId());
            putIfNotNull(body, "session_id", request.getContent());
            putIfNotNull(body, "round_index", request.getRoundIndex());
            putIfNotNull(body, "content", request.getModel());
            putIfNotNull(body, "ai_reply", request.getContext());
            putIfNotNull(body, "occurred_at", request.getTag());
            callback.onResponse(postJson(CONVERSATION_UPDATE_PATH, body));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void deleteConversation(long id, ResponseCallback2 callback) {
        try {
            // Ids start at 1; zero or negative values fail here before any network call.
            if (id < 1L) {
                throw new IllegalArgumentException("id must be >= 1");
            }
            HttpRequest httpRequest = HttpRequest.delete(buildUrl(CONVERSATION_DELETE_PATH)
                    + "?id=" + id)
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(execute(httpRequest));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void clearUser(String rawUserId, ResponseCallback2 callback) {
        try {
            String userId = requireNonBlank(rawUserId, "userId");
            HttpRequest httpRequest = HttpRequest.delete(buildUrl(CONVERSATION_CLEAR_USER_PATH)
                    + "?user_id=" + urlEncode(userId))
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(execute(httpRequest));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void clearSession(String rawSessionId, ResponseCallback2 callback) {
        try {
            String sessionId = requireNonBlank(rawSessionId, "sessionId");
            HttpRequest httpRequest = HttpRequest.delete(buildUrl(CONVERSATION_CLEAR_SESSION_PATH)
                    + "?session_id=" + urlEncode(sessionId))
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(execute(httpRequest));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void postSessionTitle(
             SessionInfo request,
            ResponseCallback2 callback,
             String path) {
        try {
            // Shared by create and update, with path choosing the endpoint; username comes from
            // getTitle and title from getLabel, each omitted when null.
            JSONObject body = new JSONObject();
            body.put("user_id", request.getUserId());
            putIfNotNull(body, "username", request.getTitle());
            body.put("session_id", request.getSessionId());
            putIfNotNull(body, "title", request.getLabel());
            callback.onResponse(postJson(path, body));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    private void deleteSessionTitle(long id, ResponseCallback2 callback) {
        try {
            if (id < 1L) {
                throw new IllegalArgumentException("id must be >= 1");
            }
            HttpRequest httpRequest = HttpRequest.delete(buildUrl(SESSION_TITLE_DELETE_PATH)
                    + "?id=" + id)
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(execute(httpRequest));
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Content-Type is added after the common headers; the body is the JSON text of the object.
     */
    private ApiResponse postJson(String path, JSONObject body) {
        HttpRequest request = HttpRequest.post(buildUrl(path))
                .headers(buildHeaders())
                .header("Content-Type", "application/json")
                .body(body.toString())
                .build();
        return execute(request);
    }

    /**
     * Blocks the worker thread until the reply arrives; this method does not check the status code
     * itself, leaving that to ApiResponse.fromHttpResponse.
     */
    private ApiResponse execute(HttpRequest request) {
        HttpResponse response = httpClient.send(request);
        log.debug("Norvel memory response status=" + response.getStatusCode() + " url=" + request.getUrl());
        return ApiResponse.fromHttpResponse(response);
    }

    /**
     * Looked up per request, so a change in the resolver's endpoint applies to the next call; a
     * blank endpoint throws IllegalStateException, which the calling worker turns into onError.
     */
    private String buildUrl(String path) {
        String baseUrl = resolver.endpointFor(ApiService.MEMORY_CONVERSATION);
        if (TokenResolver.isBlank(baseUrl)) {
            throw new IllegalStateException("Norvel memory_conversation url unavailable");
        }
        return resolveUrl(baseUrl, path);
    }

    /**
     * A base URL that already contains the path is used unchanged. Otherwise the path is joined
     * onto the URI's path, keeping scheme, authority, query and fragment: a wss base whose path is
     * /api/v1/memory plus /api/v1/memory/conversation/list gives an https URL with path
     * /api/v1/memory/conversation/list. If the URI will not parse, one trailing slash is dropped
     * and the path appended as text.
     */
    private String resolveUrl(String baseUrl, String path) {
        String normalizedBaseUrl = toHttpUrl(baseUrl);
        if (normalizedBaseUrl.contains(path)) {
            return normalizedBaseUrl;
        }
        try {
            URI uri = new URI(normalizedBaseUrl);
            String basePath = uri.getPath();
            String targetPath = joinPath(basePath, path);
            URI resolved = new URI(uri.getScheme(), uri.getAuthority(), targetPath, uri.getQuery(), uri.getFragment());
            return resolved.toString();
        } catch (Exception e) {
            String root = normalizedBaseUrl.endsWith("/")
                    ? normalizedBaseUrl.substring(0, normalizedBaseUrl.length() - 1)
                    : normalizedBaseUrl;
            return root.concat(path);
        }
    }

    /**
     * An empty or root base path gives the target path alone.
     */
    private String joinPath(String basePath, String path) {
        String normalizedBasePath = basePath == null ? "" : basePath.trim();
        if (normalizedBasePath.isEmpty() || "/".equals(normalizedBasePath)) {
            return path;
        }
        // Drop the prefix the base path already ends with so it is not repeated.
        for (String suffix : new String[]{"/api/v1/memory/conversation", "/api/v1/memory", "/api/v1", "/api"}) {
            // Suffixes are tried longest first, so the longest shared prefix is removed: base
            // /proxy/api/v1 and path /api/v1/memory/session-title/list give
            // /proxy/api/v1/memory/session-title/list.
            if (normalizedBasePath.endsWith(suffix) && path.startsWith(suffix)) {
                StringBuilder joined = new StringBuilder(normalizedBasePath);
                joined.append(path.substring(suffix.length()));
                return joined.toString();
            }
        }
        // With no shared suffix, one trailing slash on the base is dropped so the join has a
        // single slash.
        if (normalizedBasePath.endsWith("/")) {
            return normalizedBasePath.substring(0, normalizedBasePath.length() - 1) + path;
        }
        return normalizedBasePath.concat(path);
    }

    /**
     * Maps ws to http and wss to https so a WebSocket endpoint yields an HTTP URL; matching is
     * case-sensitive and any other URL is returned unchanged.
     */
    private String toHttpUrl(String url) {
        if (url.startsWith("wss://")) {
            return "https://" + url.substring("wss://".length());
        }
        if (url.startsWith("ws://")) {
            return "http://" + url.substring("ws://".length());
        }
        return url;
    }

    /**
     * Built fresh per request and kept in insertion order. A non-blank token is sent trimmed both
     * as a Bearer Authorization header and as a plain token header; app id and API key go in
     * x-app-key and x-app-secret when set; Accept is always JSON.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String token = resolver.resolveToken(ApiService.MEMORY_CONVERSATION);
        if (!TokenResolver.isBlank(token)) {
            String trimmedToken = token.trim();
            headers.put("Authorization", "Bearer " + trimmedToken);
            headers.put("token", trimmedToken);
        }
        if (!TokenResolver.isBlank(config.getAppId())) {
            headers.put("x-app-key", config.getAppId().trim());
        }
        if (!TokenResolver.isBlank(config.getApiKey())) {
            headers.put("x-app-secret", config.getApiKey().trim());
        }
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Gives an empty string for null, empty or all-whitespace values, scanning by code point;
     * otherwise the trimmed value is URL-encoded after a leading ampersand, e.g. keyword " a b "
     * gives &keyword=a+b.
     */
    private static String queryParam(String name, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        for (int index = 0, length = value.length(); index < length; ) {
            int code = value.codePointAt(index);
            if (!Character.isWhitespace(code)) {
                String trimmed = value.trim();
                return '&' + name + '=' + urlEncode(trimmed);
            }
            index += Character.charCount(code);
        }
        return "";
    }

    /**
     * Java always provides UTF-8, so the checked exception is rethrown unchecked instead of being
     * declared.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }

    /**
     * Same whitespace scan as queryParam, but blank input throws IllegalArgumentException naming
     * the field; otherwise the trimmed value is returned.
     */
    private static String requireNonBlank(String value, String fieldName) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " cannot be blank");
        }
        for (int index = 0, length = value.length(); index < length; ) {
            int code = value.codePointAt(index);
            if (!Character.isWhitespace(code)) {
                return value.trim();
            }
            index += Character.charCount(code);
        }
        throw new IllegalArgumentException(fieldName + " cannot be blank");
    }

    /**
     * Null values are skipped so the key is absent from the payload; a JSONException from put is
     * rethrown as IllegalStateException, which the calling worker passes to onError.
     */
    private static void putIfNotNull(JSONObject json, String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException("build memory_conversation payload failed", e);
        }
    }
}
