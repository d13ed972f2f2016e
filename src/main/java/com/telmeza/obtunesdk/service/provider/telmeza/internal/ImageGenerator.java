/*
 * Generates images from a text prompt over HTTP on a background thread and reports them to an
 * EventObserver. open hands the request to a cached thread pool, where generateSync resolves the
 * endpoint, token, uid and domain once. For each requested image it then posts a JSON body, checks
 * the reply, turns the image URL into an absolute one, downloads the bytes and collects an
 * ImageInput. The callback receives one ImageEditRequest only after every image succeeds; the
 * first failure of any kind goes to onError and the partial results are dropped. The pool lives
 * until release is called.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.api.EventObserver;
import sdk.api.SessionStarter;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.ImageEditRequest;
import ai.obdanix.protocol.ImageGeneration;
import ai.obdanix.protocol.ImageInput;
import provider.ProviderConfig;
import provider.Releasable;

/**
 * 图像生成服务 - 内部实现类
 *
 * <p>根据文本描述生成图像，可指定图像数量、分辨率与格式。每张图像发起一次生成请求，
 * 再按返回的 image_url 下载图像内容。</p>
 *
 * <p><b>认证方式：</b></p>
 * <ul>
 *   <li>Authorization: Bearer {token}</li>
 * </ul>
 *
 * <p><b>配置选项：</b></p>
 * <ul>
 *   <li>{@link #ENDPOINT_KEY} - 服务端点（优先级最高）</li>
 *   <li>{@link #BASE_URL_KEY} - 服务基础 URL</li>
 *   <li>{@link #DOMAIN_KEY} - 模型 domain，默认 {@link #DEFAULT_DOMAIN}</li>
 *   <li>{@link #UID_KEY} - 用户 uid，默认 {@link #DEFAULT_UID}</li>
 * </ul>
 *
 * <p><b>注意：</b>超时配置（连接 10 秒、读取 120 秒）在类内部作为常量定义，不对外暴露配置。</p>
 *
 * <p><b>资源管理：</b>使用完毕后，调用 {@link #release()} 方法释放线程池资源。</p>
 */
public final class ImageGenerator implements SessionStarter, Releasable {

    // ==================== 配置常量 ====================

    /** 配置项：服务端点 */
    private static final String ENDPOINT_KEY = "telmeza.image.endpoint";
    /** 配置项：服务基础 URL */
    private static final String BASE_URL_KEY = "telmeza.image.baseUrl";
    /** 配置项：模型 domain */
    private static final String DOMAIN_KEY = "telmeza.image.domain";
    /** 配置项：用户 uid */
    private static final String UID_KEY = "telmeza.image.uid";

    /** 默认 uid */
    private static final String DEFAULT_UID = "123456789";
    /** 默认 domain */
    private static final String DEFAULT_DOMAIN = "general";
    /** 图像生成接口路径 */
    private static final String IMAGE_PATH = "/v1/gen/image";

    /** 连接超时时间（毫秒） */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** 读取超时时间（毫秒） */
    private static final int READ_TIMEOUT_MS = 120_000;

    // ==================== 字段 ====================

    private final ProviderConfig config;
    /**
     * Supplies the bearer token and a fallback endpoint for the IMAGE_GENERATION service.
     */
    private final TokenResolver resolver;
    /**
     * A cached pool created per instance; its threads are reused across open calls.
     */
    private final ExecutorService executor;
    /**
     * One client is shared by the generation posts and the image downloads, so both use the 10 s
     * connect and 120 s read limits.
     */
    private final HttpClient httpClient = HttpClient.create(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);

    private final TaggedLogger logger = TaggedLogger.forClass(ImageGenerator.class);

    // ==================== 构造函数 ====================

    /**
     * 构造图像生成器
     *
     * @param config 提供商配置
     */
    public ImageGenerator(ProviderConfig config) {
        // Builds a TokenResolver from the same config that the generator reads its options from.
        this(config, new TokenResolver(config));
    }

    /**
     * 构造图像生成器
     *
     * @param config   提供商配置
     * @param resolver Token 解析器
     */
    public ImageGenerator(ProviderConfig config, TokenResolver resolver) {
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        this.executor = Executors.newCachedThreadPool(new NamedThreadFactory(3));
    }

    // ==================== SessionStarter 实现 ====================

    /**
     * 生成图像
     *
     * @param request  请求对象（ImageGeneration），包含 prompt 和可选参数
     * @param callback 事件回调，接收生成结果（ImageEditRequest）
     */
    @Override
    public void open(ImageGeneration request, EventObserver callback) {
        // The null checks run on the caller's thread, so a missing argument throws here instead of
        // reaching callback.onError.
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");

        // Returns at once; all network work and every callback invocation happen on a pool thread.
        executor.execute(() -> runGeneration(this, request, callback));
    }

    /**
     * 在线程池中执行图像生成的静态入口
     *
     * @param generator 图像生成器
     * @param request   请求对象
     * @param callback  事件回调
     */
    public static void runGeneration(ImageGenerator generator, ImageGeneration request, EventObserver callback) {
        // Static bridge for the task lambda; it only forwards to generateImages.
        generator.generateImages(request, callback);
    }

    // ==================== Releasable 接口实现 ====================

    @Override
    public void release() {
        ExecutorUtils.shutdown(executor);
    }

    // ==================== 私有方法 ====================

    /**
     * 执行图像生成
     *
     * @param request  请求对象
     * @param callback 事件回调
     */
    private void generateImages(ImageGeneration request, EventObserver callback) {
        generateSync(request, callback);
    }

    /**
     * 同步生成图像逻辑
     *
     * @param request  请求对象
     * @param callback 事件回调
     */
    private void generateSync(ImageGeneration request, EventObserver callback) {
        try {
            // A blank endpoint is reported through onError rather than thrown, and no token lookup
            // or request is made.
            String endpoint = resolveEndpoint();
            if (isBlank(endpoint)) {
                callback.onError(new IllegalStateException("Acme image generation url unavailable"));
                return;
            }

            // The token, uid and domain are resolved once and reused for every image in the loop
            // below.
            String token = resolver.resolveToken(ApiService.IMAGE_GENERATION);
            String uid = resolveUid();
            String domain = resolveDomain(request);
            // Width and height may be null; they are copied into each result as given, not
            // measured from the downloaded image.
            Integer width = request.getWidth();
            Integer height = request.getHeight();

            ArrayList<ImageInput> results = new ArrayList<>();
            // One POST and one download per image, made one after another: an imageCount of 3
            // yields three of each. A count of 0 or less makes no request and reports an empty
            // result list.
            for (int i = 0; i < request.getImageCount(); i++) {
                JSONObject requestJson = buildRequestBody(request.getPrompt(), uid, domain, width, height);
                JSONObject response = postJson(endpoint, token, requestJson);
                // A failure code throws here, so the remaining images are not attempted.
                checkResponse(response);

                String imageUrl = extractImageUrl(response);
                if (isBlank(imageUrl)) {
                    throw new IllegalStateException("image_url missing in response");
                }
                // A relative path from the response is joined onto the scheme and host of the
                // generation endpoint.
                imageUrl = resolveImageUrl(endpoint, imageUrl);
                byte[] imageBytes = downloadImage(imageUrl);
                if (imageBytes == null || imageBytes.length == 0) {
                    throw new IllegalStateException("downloaded image is empty");
                }

                ImageInput result = new ImageInput(
                    imageBytes, imageUrl, width, height, request.getFormat());
                results.add(result);
            }

            // The domain reported back is the resolved one (style, config or default), not
            // necessarily what the request held.
            callback.onResponse(new ImageEditRequest(request.getPrompt(), domain, results));
        } catch (Throwable e) {
            // Catching Throwable routes JSON, HTTP and validation errors alike to the callback
            // instead of letting them escape the pool thread.
            callback.onError(e);
        }
    }

    /**
     * 发送 POST 请求
     *
     * @param url         目标 URL
     * @param token       认证令牌
     * @param requestJson 请求体
     * @return 响应 JSON
     * @throws JSONException 如果解析失败
     */
    private JSONObject postJson(String url, String token, JSONObject requestJson) throws JSONException {
        HttpRequest.Builder builder = HttpRequest.post(url)
            .header("Content-Type", "application/json")
            .body(requestJson.toString());
        // The Authorization header is left out when the token is blank; otherwise the token is
        // trimmed before use.
        if (!isBlank(token)) {
            builder.header("Authorization", "Bearer " + token.trim());
        }

        HttpResponse response = httpClient.send(builder.build());
        // The body is read and parsed whatever the HTTP status, which is only logged, so failures
        // are detected from JSON fields in checkResponse. A non-JSON body throws JSONException.
        String responseBody = response.string();
        if (isBlank(responseBody)) {
            throw new IllegalStateException("image generation response body is empty");
        }
        logger.debug("Acme image generation response status=" + response.getStatusCode());
        return new JSONObject(responseBody);
    }

    /**
     * 检查响应是否成功
     *
     * @param response 响应 JSON
     * @throws IllegalStateException 如果响应失败
     */
    private void checkResponse(JSONObject response) {
        if (response == null) {
            throw new IllegalStateException("response is empty");
        }

        // The code may be a number or a numeric string; an absent or unparseable code skips this
        // check.
        Integer code = toInteger(response.opt("code"));
        // Both 0 and 200 count as success. For example, code 401 with msg "bad" throws "image
        // generation failed: code=401, message=bad".
        if (code != null && code != 0 && code != 200) {
            String message = firstNonBlank(
                response.optString("message", null),
                response.optString("msg", null),
                response.optString("detail", null)
            );
            throw new IllegalStateException("image generation failed: code=" + code
                                            + (message != null ? ", message=" + message : ""));
        }

        // A nested header object is checked separately, and here only 0 counts as success, so a
        // header code of 200 fails.
        JSONObject header = response.optJSONObject("header");
        if (header != null) {
            Integer headerCode = toInteger(header.opt("code"));
            if (headerCode != null && headerCode != 0) {
                String sid = header.optString("sid", "");
                String headerMessage = header.optString("message", "");
                throw new IllegalStateException("upstream image generation failed: code="
                                                + headerCode + ", sid=" + sid
                                                + ", message=" + headerMessage);
            }
        }
    }

    /**
     * 提取图像 URL
     *
     * @param response 响应 JSON
     * @return 图像 URL，未找到时返回 {@code null}
     */
    private String extractImageUrl(JSONObject response) {
        if (response == null) {
            return null;
        }
        // The top-level keys are tried in the order image_url, imageUrl, url; the first non-blank
        // one wins and is trimmed.
        String url = firstNonBlank(
            response.optString("image_url", null),
            response.optString("imageUrl", null),
            response.optString("url", null)
        );
        if (!isBlank(url)) {
            return url;
        }

        // Falls back to the same three keys inside a data object; null if neither level has one.
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return firstNonBlank(
            data.optString("image_url", null),
            data.optString("imageUrl", null),
            data.optString("url", null)
        );
    }

    /**
     * 解析图像生成端点
     *
     * @return 端点 URL，无法解析时返回 {@code null}
     */
    private String resolveEndpoint() {
        // 1. 直接配置的 endpoint
        String endpoint = getConfigValue(ENDPOINT_KEY);
        // Priority is the explicit endpoint option, then the resolver's endpoint, then the base
        // URL option. Only the configured values pass through LangHostRouter; the resolver's
        // endpoint is used as returned.
        if (!isBlank(endpoint)) {
            return normalizeEndpoint(LangHostRouter.routeUrl(endpoint.trim()));
        }

        // 2. 从 TokenResolver 端点解析
        String endpointFromResolver = resolver.endpointFor(ApiService.IMAGE_GENERATION);
        if (!isBlank(endpointFromResolver)) {
            return normalizeEndpoint(endpointFromResolver.trim());
        }

        // 3. 从 baseUrl 构建
        String baseUrl = getConfigValue(BASE_URL_KEY);
        if (!isBlank(baseUrl)) {
            return normalizeEndpoint(LangHostRouter.routeUrl(baseUrl.trim()));
        }

        // A null result makes generateSync report the URL as unavailable.
        return null;
    }

    /**
     * 规范化端点 URL
     *
     * <p>自动追加图像生成路径 {@link #IMAGE_PATH}。</p>
     *
     * @param endpoint 原始端点 URL
     * @return 规范化后的 URL
     */
    private String normalizeEndpoint(String endpoint) {
        if (isBlank(endpoint)) {
            return endpoint;
        }
        // ws and wss schemes are turned into http and https before the path is handled.
        endpoint = normalizeWebSocketScheme(endpoint.trim());
        // A URL that already contains the image path anywhere is kept as is, query included.
        if (endpoint.contains(IMAGE_PATH)) {
            return endpoint;
        }

        int queryIndex = endpoint.indexOf('?');
        String base = queryIndex >= 0 ? endpoint.substring(0, queryIndex) : endpoint;
        String query = queryIndex >= 0 ? endpoint.substring(queryIndex) : "";
        if (base.endsWith("/")) {
            return base.substring(0, base.length() - 1) + IMAGE_PATH + query;
        }
        if (base.matches("^https?://[^/]+$")) {
            return base + IMAGE_PATH + query;
        }
        return endpoint;
    }

    /**
     * 解析图像下载 URL
     *
     * <p>将相对路径转换为绝对 URL。</p>
     *
     * @param baseUrl      基础 URL
     * @param imageUrlPath 图像路径
     * @return 完整的图像 URL
     */
    private String resolveImageUrl(String baseUrl, String imageUrlPath) {
        if (isBlank(imageUrlPath)) {
            return imageUrlPath;
        }
        // Routing happens before the absolute check, so a routed URL that starts with http or
        // https is returned directly.
        imageUrlPath = LangHostRouter.routeUrl(imageUrlPath.trim());
        if (imageUrlPath.startsWith("http://") || imageUrlPath.startsWith("https://")) {
            return imageUrlPath;
        }
        try {
            URI base = new URI(baseUrl);
            String root = base.getScheme() + "://" + base.getAuthority();
            if (imageUrlPath.startsWith("/")) {
                return root + imageUrlPath;
            }
            return root + "/" + imageUrlPath;
        } catch (Exception ignored) {
            if (imageUrlPath.startsWith("/")) {
                return baseUrl.replaceAll("/+$", "") + imageUrlPath;
            }
            return baseUrl.replaceAll("/+$", "") + "/" + imageUrlPath;
        }
    }

    /**
     * 构建请求体
     *
     * @param prompt   图像描述文本
     * @param uid      用户 uid
     * @param domain   模型 domain
     * @param width    可选宽度
     * @param height   可选高度
     * @return 请求体 JSON
     * @throws JSONException 如果构建失败
     */
    private JSONObject buildRequestBody(
        String prompt,
        String uid,
        String domain,
        Integer width,
        Integer height
    ) throws JSONException {
        // The body nests as uid, parameter.chat (domain and optional size) and
        // payload.message.text, a one-element array holding the user prompt.
        JSONObject root = new JSONObject();
        root.put("uid", uid);

        JSONObject chat = new JSONObject();
        chat.put("domain", domain);
        // Size is sent only as a pair; a lone width or height is dropped from the body.
        if (width != null && height != null) {
            chat.put("width", width);
            chat.put("height", height);
        }

        JSONObject parameter = new JSONObject();
        parameter.put("chat", chat);
        root.put("parameter", parameter);

        JSONObject userMessage = new JSONObject();
        userMessage.put("role", "user");
        userMessage.put("content", prompt);

        JSONArray textArray = new JSONArray();
        textArray.put(userMessage);

        JSONObject messageBlock = new JSONObject();
        messageBlock.put("text", textArray);

        JSONObject payload = new JSONObject();
        payload.put("message", messageBlock);
        root.put("payload", payload);

        return root;
    }

    /**
     * 解析 domain
     *
     * @param request 请求对象
     * @return domain 字符串
     */
    private String resolveDomain(ImageGeneration request) {
        // The request style overrides the configured domain, which overrides the default; blanks
        // are skipped and the winner is trimmed.
        String value = firstNonBlank(request.getStyle(),
                                     getConfigValue(DOMAIN_KEY),
                                     DEFAULT_DOMAIN);
        return value;
    }

    /**
     * 解析用户 uid
     *
     * @return uid 字符串
     */
    private String resolveUid() {
        // Uses the configured uid when it is non-blank, else the default.
        return firstNonBlank(getConfigValue(UID_KEY), DEFAULT_UID);
    }

    /**
     * 下载图像
     *
     * @param imageUrl 图像 URL
     * @return 图像字节数组
     */
    private byte[] downloadImage(String imageUrl) {
        HttpRequest request = HttpRequest.get(imageUrl).build();
        HttpResponse response = httpClient.send(request);
        // The bytes are returned whatever the HTTP status; the caller rejects only a null or empty
        // array.
        return response.bytes();
    }

    /**
     * 从配置中获取指定 key 的值
     */
    private String getConfigValue(String key) {
        Map<String, String> options = config.getOptions();
        // A missing or empty options map gives null for every key, so the defaults and fallbacks
        // take over.
        if (options == null || options.isEmpty()) {
            return null;
        }
        return options.get(key);
    }

    /**
     * 规范化 WebSocket 协议为 HTTP
     */
    private String normalizeWebSocketScheme(String url) {
        if (isBlank(url)) {
            return url;
        }
        url = url.trim();
        if (url.startsWith("wss://")) {
            return "https://" + url.substring(6);
        }
        if (url.startsWith("ws://")) {
            return "http://" + url.substring(5);
        }
        return url;
    }

    // ==================== 工具方法 ====================

    /**
     * Object → Integer
     */
    private Integer toInteger(Object value) {
        // Absent values and JSON null both map to null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Strings are trimmed and parsed, e.g. " 200 " gives 200; anything unparseable gives
            // null, which checkResponse treats as no code.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isBlank(String text) {
        return TokenResolver.isBlank(text);
    }

    /**
     * 返回第一个非空白字符串
     */
    private String firstNonBlank(String... values) {
        // Returns the first non-blank value, trimmed, or null when every value is blank or none is
        // given.
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }
}
