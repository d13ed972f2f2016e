/*
 * Client for voice-clone records over HTTP, exposed through the RemoteService methods.
 * startSession lists records, uploadFile creates one from a multipart audio upload, queryTask
 * updates one, cancelTask deletes one and fetchTaskResult fetches one by id. Each call is
 * null-checked and queued on a cached thread pool, and the response or any Throwable goes to the
 * ResponseCallback. URLs come from buildUrl and headers from buildHeaders, which resolves the
 * token afresh on each call. JSON, GET and DELETE calls use httpTransport; the multipart create
 * uses the OkHttp client.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import ai.obdanix.live.FileUploadRequest;
import ai.obdanix.live.RemoteService;
import ai.obdanix.live.ResponseCallback;
import ai.obdanix.live.SessionRequest;
import ai.obdanix.live.TaskQuery;
import app.logging.TaggedLogger;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;
import provider.ProviderConfig;
import provider.Releasable;

public final class VoiceCloneClient implements RemoteService, Releasable {
    /**
     * Paths appended to the base URL by resolveUrl, which avoids doubling a prefix shared with the
     * base.
     */
    private static final String LIST_PATH = "/api/v1/memory/voice-clone/list";
    private static final String GET_PATH = "/api/v1/memory/voice-clone/get";
    private static final String CREATE_PATH = "/api/v1/memory/voice-clone/create";
    private static final String UPDATE_PATH = "/api/v1/memory/voice-clone/update";
    private static final String DELETE_PATH = "/api/v1/memory/voice-clone/delete";
    /**
     * Both transports use 10 s to connect and 60 s to read. The OkHttp client also allows 60 s for
     * writes, which applies to the audio upload.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;
    private final HttpClient httpTransport = HttpClient.create(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
            .writeTimeout(READ_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
            .build();
    private final TaggedLogger logger = TaggedLogger.forClass(VoiceCloneClient.class);
    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(7));
    private final ProviderConfig config;
    private final TokenResolver resolver;

    public VoiceCloneClient(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    /**
     * config is kept for the app id and key headers; resolver supplies the token and the fallback
     * endpoint.
     */
    public VoiceCloneClient(ProviderConfig config, TokenResolver resolver) {
        Objects.requireNonNull(config, "config cannot be null");
        this.config = config;
        Objects.requireNonNull(resolver, "resolver cannot be null");
        this.resolver = resolver;
    }

    /**
     * Sends the JSON body with the common headers plus Content-Type; used by the update handler.
     */
    private ai.obdanix.live.HttpResponse postVoiceCloneJson(String path, JSONObject body) {
        HttpRequest request = HttpRequest.post(buildUrl(path))
                .headers(buildHeaders())
                .header("Content-Type", "application/json")
                .body(body.toString())
                .build();
        return sendRequest(request);
    }

    /**
     * Skips null values only, so empty or blank strings are still sent. A JSONException is
     * rethrown unchecked and ends in the caller's onError.
     */
    private static void putIfNotNull(JSONObject body, String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            body.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalStateException("build memory_voice_clone payload failed", exception);
        }
    }

    /**
     * Static entries that let the lambdas and VoiceCloneTask run the private handlers on pool
     * threads.
     */
    public static void runGetById(VoiceCloneClient client, long id, ResponseCallback callback) {
        client.doGetById(id, callback);
    }

    public static void runCreate(VoiceCloneClient client, ResponseCallback callback, FileUploadRequest request) {
        client.doCreate(callback, request);
    }

    public static void runUpdate(VoiceCloneClient client, TaskQuery request, ResponseCallback callback) {
        client.doUpdate(request, callback);
    }

    public static void runDelete(VoiceCloneClient client, long id, ResponseCallback callback) {
        client.doDelete(id, callback);
    }

    public static void runList(VoiceCloneClient client, SessionRequest request, ResponseCallback callback) {
        client.doList(request, callback);
    }

    /**
     * Null, and strings up to maxLen, come back unchanged. Longer strings are cut to maxLen
     * characters plus "...", so a 250-character body with maxLen 200 becomes 203 characters.
     */
    private static String truncate(String value, int maxLen) {
        if (value == null) {
            return value;
        }
        if (value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen) + "...";
    }

    /**
     * The value is sent trimmed, so " Alice " goes out as "Alice"; null values are dropped.
     */
    private static void addFormField(MultipartBody.Builder builder, String name, String value) {
        if (value == null) {
            return;
        }
        // Only values with a non-whitespace character are sent
        for (int index = 0; index < value.length(); index += Character.charCount(value.codePointAt(index))) {
            if (!Character.isWhitespace(value.codePointAt(index))) {
                builder.addFormDataPart(name, value.trim());
                return;
            }
        }
    }

    /**
     * header() replaces any earlier value under the same name, so each entry from buildHeaders
     * appears once.
     */
    private void addHeaders(Request.Builder builder) {
        for (java.util.Map.Entry<String, String> entry : buildHeaders().entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The token is resolved on every call, so a changed token applies to the next request. The
     * same trimmed token is sent as a Bearer Authorization header and again under "token". App id
     * and key are sent only when non-blank, Accept is always set, and LinkedHashMap keeps this
     * insertion order.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        String token = resolver.resolveToken(ApiService.MEMORY_CONVERSATION);
        if (!TokenResolver.isBlank(token)) {
            String value = token.trim();
            headers.put("Authorization", "Bearer " + value);
            headers.put("token", value);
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

    private static String urlEncode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 not supported", exception);
        }
    }

    /**
     * Example: ("keyword", " a b ") gives "&keyword=a+b", since URLEncoder encodes spaces as "+".
     * The leading "&" fits because doList always opens the query with page.
     */
    private static String queryParam(String name, String value) {
        if (value == null) {
            return "";
        }
        // Blank values are left out of the query
        for (int index = 0; index < value.length(); index += Character.charCount(value.codePointAt(index))) {
            if (!Character.isWhitespace(value.codePointAt(index))) {
                return "&" + name + "=" + urlEncode(value.trim());
            }
        }
        return "";
    }

    /**
     * A base that already contains the path, such as one set to the full list URL, is returned as
     * it is. Otherwise the path is joined onto the URI path, keeping scheme, authority, query and
     * fragment. If the URI cannot be built, one trailing slash is dropped and the path is appended
     * as plain text, without the prefix merge.
     */
    private String resolveUrl(String base, String path) {
        String normalizedBase = normalizeScheme(base);
        if (normalizedBase.contains(path)) {
            return normalizedBase;
        }
        try {
            java.net.URI uri = new java.net.URI(normalizedBase);
            String basePath = joinPath(uri.getPath(), path);
            java.net.URI resolved = new java.net.URI(
                    uri.getScheme(),
                    uri.getAuthority(),
                    basePath,
                    uri.getQuery(),
                    uri.getFragment());
            return resolved.toString();
        } catch (Exception ignored) {
            String prefix = normalizedBase.endsWith("/")
                    ? normalizedBase.substring(0, normalizedBase.length() - 1)
                    : normalizedBase;
            return prefix + path;
        }
    }

    /**
     * An empty or "/" base path returns the path alone. Example: base "/api/v1/memory" with
     * "/api/v1/memory/voice-clone/list" matches the "/api/v1/memory" prefix and gives
     * "/api/v1/memory/voice-clone/list". Base "/gw/" matches nothing and gives
     * "/gw/api/v1/memory/voice-clone/list".
     */
    private String joinPath(String basePath, String path) {
        String value = basePath == null ? "" : basePath.trim();
        if (value.isEmpty() || "/".equals(value)) {
            return path;
        }
        // Avoid repeating a prefix shared by the base path and the request path
        String[] knownPrefixes = new String[]{
                "/api/v1/memory/voice-clone",
                "/api/v1/memory/conversation",
                "/api/v1/memory",
                "/api/v1",
                "/api"
        };
        for (String prefix : knownPrefixes) {
            if (value.endsWith(prefix) && path.startsWith(prefix)) {
                return value + path.substring(prefix.length());
            }
        }
        if (value.endsWith("/")) {
            return value.substring(0, value.length() - 1) + path;
        }
        return value + path;
    }

    private String normalizeScheme(String url) {
        if (url.startsWith("wss://")) {
            return "https://" + url.substring("wss://".length());
        }
        if (url.startsWith("ws://")) {
            return "http://" + url.substring("ws://".length());
        }
        return url;
    }

    /**
     * Logs the status and the full URL, query string included, then wraps the transport response
     * in the live-package HttpResponse.
     */
    private ai.obdanix.live.HttpResponse sendRequest(HttpRequest request) {
        HttpResponse response = httpTransport.send(request);
        logger.debug("Acme voice clone response status=" + response.getStatusCode() + " url=" + request.getUrl());
        return ai.obdanix.live.HttpResponse.fromResponse(response);
    }

    /**
     * Form fields are added only for non-blank values. The file part is always added, with the
     * request's file name, content type and audio bytes.
     */
    private ai.obdanix.live.HttpResponse createVoiceClone(FileUploadRequest request) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        addFormField(builder, "user_id", request.getPurpose());
        addFormField(builder, "username", request.getCategory());
        addFormField(builder, "model_name", request.getTitle());
        addFormField(builder, "voice_name", request.getOwnerId());
        addFormField(builder, "remark", request.getTag());
        RequestBody fileBody = RequestBody.create(
                MediaType.parse(request.getContentType()),
                request.getAudioData());
        builder.addFormDataPart("file", request.getFileName(), fileBody);
        Request.Builder requestBuilder = new Request.Builder()
                .url(buildUrl(CREATE_PATH))
                .post(builder.build());
        addHeaders(requestBuilder);
        // try-with-resources closes the response. The body is read before the status check so a
        // failure message can include its first 200 characters.
        try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(
                        "Voice clone create failed: " + response.code() + " " + truncate(body, 200));
            }
            logger.debug("Acme voice clone create status=" + response.code());
            return new ai.obdanix.live.HttpResponse(response.code(), response.headers().toMultimap(), body);
        }
    }

    /**
     * Any Throwable from building or sending the request, an unavailable URL included, ends in
     * onError instead of escaping the pool thread.
     */
    private void doCreate(ResponseCallback callback, FileUploadRequest request) {
        try {
            callback.onResponse(createVoiceClone(request));
        } catch (Throwable throwable) {
            callback.onError(throwable);
        }
    }

    private void doUpdate(TaskQuery request, ResponseCallback callback) {
        try {
            JSONObject body = new JSONObject();
            // id is always included; each other key is added only when its getter returns
            // non-null.
            body.put("id", request.getId());
            putIfNotNull(body, "user_id", request.getName());
            putIfNotNull(body, "username", request.getType());
            putIfNotNull(body, "voice_id", request.getLanguage());
            putIfNotNull(body, "model_name", request.getModel());
            putIfNotNull(body, "voice_name", request.getRegion());
            putIfNotNull(body, "remark", request.getLabel());
            callback.onResponse(postVoiceCloneJson(UPDATE_PATH, body));
        } catch (Throwable throwable) {
            callback.onError(throwable);
        }
    }

    private void doDelete(long id, ResponseCallback callback) {
        try {
            // Ids below 1 are reported through onError and nothing is sent.
            if (id < 1L) {
                throw new IllegalArgumentException("id must be >= 1");
            }
            // id is the only query parameter, so it follows "?" directly.
            String url = buildUrl(DELETE_PATH) + "?id=" + id;
            HttpRequest request = HttpRequest.delete(url)
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(sendRequest(request));
        } catch (Throwable throwable) {
            callback.onError(throwable);
        }
    }

    private void doGetById(long id, ResponseCallback callback) {
        try {
            if (id < 1L) {
                throw new IllegalArgumentException("id must be >= 1");
            }
            String url = buildUrl(GET_PATH) + "?id=" + id;
            HttpRequest request = HttpRequest.get(url)
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(sendRequest(request));
        } catch (Throwable throwable) {
            callback.onError(throwable);
        }
    }

    private void doList(SessionRequest request, ResponseCallback callback) {
        try {
            // page and page_size are always present, whatever their values. Each filter is
            // appended only when non-blank.
            String url = buildUrl(LIST_PATH)
                    + "?page=" + request.getMinParticipants()
                    + "&page_size=" + request.getMaxParticipants()
                    + queryParam("user_id", request.getSourceLanguage())
                    + queryParam("username", request.getTargetLanguage())
                    + queryParam("voice_id", request.getVoiceName())
                    + queryParam("model_name", request.getDomain())
                    + queryParam("voice_name", request.getVoiceStyle())
                    + queryParam("keyword", request.getModelName());
            HttpRequest httpRequest = HttpRequest.get(url)
                    .headers(buildHeaders())
                    .build();
            callback.onResponse(sendRequest(httpRequest));
        } catch (Throwable throwable) {
            callback.onError(throwable);
        }
    }

    /**
     * Throws IllegalStateException when both the router base and the resolver endpoint are blank;
     * inside the handlers this reaches onError.
     */
    public String buildUrl(String path) {
        String baseUrl = LangHostRouter.currentBaseUrl();
        if (!TokenResolver.isBlank(baseUrl)) {
            return resolveUrl(baseUrl, path);
        }
        String fallback = resolver.endpointFor(ApiService.MEMORY_CONVERSATION);
        if (TokenResolver.isBlank(fallback)) {
            throw new IllegalStateException("Acme memory_voice_clone url unavailable");
        }
        return resolveUrl(fallback, path);
    }

    @Override
    public void startSession(SessionRequest request, ResponseCallback callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> runList(this, request, callback));
    }

    @Override
    public void cancelTask(long id, ResponseCallback callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        // Action 0 makes VoiceCloneTask run the delete handler for this id.
        executor.execute(new VoiceCloneTask(this, id, callback, 0));
    }

    @Override
    public void uploadFile(FileUploadRequest request, ResponseCallback callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> runCreate(this, callback, request));
    }

    @Override
    public void fetchTaskResult(long id, ResponseCallback callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        // Action 1 makes VoiceCloneTask run the get-by-id handler.
        executor.execute(new VoiceCloneTask(this, id, callback, 1));
    }

    @Override
    public void queryTask(TaskQuery request, ResponseCallback callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        executor.execute(() -> runUpdate(this, request, callback));
    }

    @Override
    public void release() {
        ExecutorUtils.shutdown(executor);
        ExecutorUtils.shutdown(httpClient);
    }
}
