/*
 * Resolves a device to a terminal binding, obtains and caches an access token for that binding,
 * fetches customized field configuration with the token, and assembles a single-provider
 * capability routing. The public entry points create, refreshAccessTokenForced, getFieldValue and
 * getMeetingMinutesConfig run the same chain: validate context and product code, call
 * resolveTerminalBinding, call resolveAccessToken, then do a fields or routing step. Terminal
 * bindings are kept per instance in the in-memory maps of resolveCache and also persisted in the
 * obtune.terminal.cache preferences. Tokens, sids and expiry times are persisted in the token
 * cache preferences under keys built by cacheKey. A non-blank external token given at construction
 * makes the client skip terminal queries and token requests. Terminal queries and token requests
 * refuse to run on the main thread, and token requests are serialized on lock.
 */
package com.telmeza.obtunesdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.endpoint.ApiEndpoints;
import app.logging.TaggedLogger;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.LangHostRouter;

import http.HttpClient;
import http.HttpException;
import http.HttpRequest;
import http.HttpResponse;

import provider.Capability;
import provider.ProviderConfig;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 云端配置客户端。
 *
 * <p>职责：</p>
 * <ol>
 *   <li>{@code product_code + device_id} → 查询终端映射;</li>
 *   <li>申请并本地缓存 {@code accessToken};</li>
 *   <li>{@code accessToken} → 拉取会议总结模版 / labels / 思维导图模版 / voice_name 等字段配置;</li>
 *   <li>组装 {@link ProviderConfig} 及能力路由。</li>
 * </ol>
 *
 * <p>{@code accessToken} 缓存走 {@code obtune.access_token.cache}, 分别缓存 accessToken、sid 与过期时间；
 * 过期时携带本地 sid 重新申请。</p>
 */
public final class CloudConfigClient implements ConfigFactory {

    /**
     * accessToken 申请地址
     */
    private final String endpointUrl;
    /**
     * Fields endpoint on the same scheme, host and explicit port as endpointUrl, built by
     * buildFieldsUrl from the already routed token endpoint and then routed again.
     */
    private final String fieldsUrl;
    /**
     * Shared by token requests, terminal queries and field fetches.
     */
    private final HttpClient httpClient;
    /**
     * 默认字段配置拉取地址
     */
    private static final String FIELDS_URL = ApiEndpoints.PRODUCT_FIELDS_URL;
    /**
     * Absolute path that buildFieldsUrl appends to the token endpoint's origin.
     */
    private static final String FIELDS_PATH =
            "/api/v1/license/category/product-customized-fields";

    /**
     * 默认 accessToken 申请地址
     */
    private static final String ACCESS_TOKEN_URL = ApiEndpoints.ACCESS_TOKEN_URL;
    /**
     * Field key tried before MINUTES_LABELS_KEY wherever labels are looked up; both spellings are
     * queried.
     */
    private static final String MEETING_MINUTES_LABALS_KEY = "MeetingMinutesLabals";
    private static final String MINUTES_LABELS_KEY = "MeetingMinutesLabels";
    /**
     * 配置项
     */
    private static final String MEETING_MINUTES_KEY = "MeetingMinutesTemplate";
    /**
     * Field key for the mind-map template, fetched on its own when the meeting-minutes response
     * carries none.
     */
    private static final String MINDMAP_KEY = "MindMapTemplate";
    /**
     * Field key requested by getVoiceName.
     */
    private static final String VOICE_NAME_KEY = "voice_name";

    /**
     * SharedPreferences file holding the token, sid, device and expiry entries, each stored under
     * its prefix plus cacheKey.
     */
    private static final String TOKEN_CACHE_NAME = "obtune.access_token.cache";
    /**
     * accessToken 缓存键前缀
     */
    private static final String ACCESS_TOKEN_PREFIX = "access_token.";
    /**
     * Prefix for the entry that records the value passed as deviceId next to each token; it is
     * written on store and clear and is not read in this class.
     */
    private static final String DEVICE_ID_PREFIX = "device_id.";
    /**
     * Prefix for the expiry time in epoch milliseconds; 0 means no expiry was recorded.
     */
    private static final String EXPIRES_AT_PREFIX = "expires_at.";

    /**
     * sid 缓存键前缀
     */
    private static final String EMPTY = "";
    /**
     * Option key under which the current access token is placed in the ProviderConfig options.
     */
    private static final String TOKEN_KEY = "telmeza.token";

    /**
     * 响应未给出过期时间时的默认有效期
     */
    private static final long DEFAULT_TTL_MS = 30 * 60 * 1000L;
    private static final long REFRESH_MARGIN_MS = 2 * 60 * 1000L;
    /**
     * Boundary between epoch seconds and epoch milliseconds used by toEpochMillis: 10^11 seconds
     * lies thousands of years ahead, while current epoch milliseconds already exceed 10^12.
     */
    private static final long SECONDS_THRESHOLD = 100_000_000_000L;

    /**
     * 外部提供的 accessToken；为 null 时走授权流程
     */
    private final VolatileValue externalToken;
    /**
     * 串行化 accessToken 申请
     */
    private final Object lock;
    /**
     * 终端映射缓存
     */
    private final TerminalConfigParser resolveCache;
    private final TaggedLogger logger;

    /**
     * {@code securityToken} 含非空白字符时替代 {@code licenseKey}。
     */
    public CloudConfigClient(String licenseKey,
                             HttpClient httpClient,
                             boolean logRequests,
                             String securityToken) {

        // Delegates with the default token endpoint and no external token; logRequests is not
        // forwarded.
        this(chooseKey(licenseKey, securityToken), httpClient, ACCESS_TOKEN_URL);
    }

    private static String chooseKey(String licenseKey, String securityToken) {
        // A security token that is null or whitespace only falls back to licenseKey. For example,
        // a security token of two spaces yields licenseKey, and ' abc ' is returned untrimmed.
        if (securityToken != null && containsNonWhitespace(securityToken)) return securityToken;
        return licenseKey;
    }

    /**
     * Walks the string by code point, so a surrogate pair is tested as one character. It uses
     * Character.isWhitespace rather than trim, so a string made only of U+3000 ideographic spaces
     * counts as blank here, although isBlank would not treat it as blank. Callers must not pass
     * null.
     */
    private static boolean containsNonWhitespace(String value) {
        int length = value.length();
        int codePoint;
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 使用默认 HttpClient
     */
    public CloudConfigClient(String licenseKey) {
        // Builds a fresh HttpClient.create() for this client.
        this(licenseKey, HttpClient.create());
    }

    /**
     * 使用默认 accessToken 申请地址
     */
    public CloudConfigClient(String licenseKey, HttpClient httpClient) {
        this(licenseKey, httpClient, ACCESS_TOKEN_URL);
    }

    /**
     * {@code logRequests} 未被使用。
     */
    public CloudConfigClient(String licenseKey,
                             HttpClient httpClient,
                             boolean logRequests) {
        this(licenseKey, httpClient, ACCESS_TOKEN_URL);
    }

    public CloudConfigClient(String licenseKey,
                             HttpClient httpClient,
                             String endpointUrl) {
        this(licenseKey, httpClient, endpointUrl, null);
    }

    public CloudConfigClient(String licenseKey,
                             HttpClient httpClient,
                             String endpointUrl,
                             String externalToken) {

        this.lock = new Object();
        this.logger = TaggedLogger.forClass(CloudConfigClient.class);
        // The key, meaning licenseKey or the security token picked by chooseKey, must be non-null
        // and contain a non-whitespace character; otherwise construction fails with
        // IllegalArgumentException.
        if (licenseKey == null || !containsNonWhitespace(licenseKey)) {
            throw new IllegalArgumentException("");
        }
        this.httpClient = Objects.requireNonNull(httpClient, "");
        // The binding maps belong to this instance, so two clients never share in-memory bindings;
        // they share only the preference-backed store.
        this.resolveCache = new TerminalConfigParser();
        // A null or blank endpoint falls back to ACCESS_TOKEN_URL; any other endpoint is trimmed
        // before routing.
        String epoint = isBlank(endpointUrl) ? ACCESS_TOKEN_URL : endpointUrl.trim();
        this.endpointUrl = LangHostRouter.routeUrl(epoint);
        // The fields URL is derived from the routed token endpoint, keeping its origin and
        // replacing its path.
        this.fieldsUrl = LangHostRouter.routeUrl(buildFieldsUrl(this.endpointUrl));
        // A blank external token leaves externalToken null, which disables external mode for the
        // whole life of this instance: updateExternalToken then always returns false.
        String token = trimToNull(externalToken);
        VolatileValue external;
        if (token == null) {
            external = null;
        } else {
            external = new VolatileValue();
            external.value = token;
        }
        this.externalToken = external;
    }

    /**
     * 使用外部提供的 accessToken 创建客户端
     */
    public static CloudConfigClient create(String securityToken,
                                           String externalToken) {
        // Here securityToken fills the licenseKey slot, so it must be non-blank. A non-blank
        // externalToken puts the client in external mode.
        return new CloudConfigClient(securityToken,
                HttpClient.create(),
                ACCESS_TOKEN_URL,
                externalToken);
    }


    /**
     * 读取本地缓存的 accessToken、sid 与过期时间。
     */
    private CachedToken loadCachedEntry(Context context, String productCode, String deviceId) {
        // Read side of storeCachedToken, using the same prefixes and cacheKey. Missing strings
        // come back as null and a missing expiry comes back as 0.
        SharedPreferences prefs = context.getSharedPreferences(TOKEN_CACHE_NAME, Context.MODE_PRIVATE);
        String cacheKey = cacheKey(productCode, deviceId);
        String token = trimToNull(prefs.getString(ACCESS_TOKEN_PREFIX + cacheKey, null));
        // The sid is stored under the EMPTY prefix plus cacheKey.
        String sid = trimToNull(prefs.getString(EMPTY + cacheKey, null));
        long expiresAt = prefs.getLong(EXPIRES_AT_PREFIX + cacheKey, 0L);
        return new CachedToken(token, sid, expiresAt);
    }

    /**
     * 写入 accessToken 缓存
     */
    private void storeCachedToken(Context context,
                                  String productCode,
                                  String deviceId,
                                  String token,
                                  String sid,
                                  long expiresAtMs) {
        SharedPreferences prefs = context.getSharedPreferences(TOKEN_CACHE_NAME, Context.MODE_PRIVATE);
        String cacheKey = cacheKey(productCode, deviceId);
        SharedPreferences.Editor editor = prefs.edit();
        // A blank token is passed as null.
        editor.putString(ACCESS_TOKEN_PREFIX + cacheKey, trimToNull(token));
        // A blank sid removes the stored sid instead of keeping an older one, so the next request
        // sends an empty sid.
        if (isBlank(sid)) {
            editor.remove(EMPTY + cacheKey);
        } else {
            editor.putString(EMPTY + cacheKey, sid.trim());
        }
        editor.putString(DEVICE_ID_PREFIX + cacheKey, deviceId);
        editor.putLong(EXPIRES_AT_PREFIX + cacheKey, expiresAtMs);
        // commit is synchronous. A failure is only logged, so the caller still returns the new
        // token.
        commitEditor(editor, "");
    }

    /**
     * 向授权端点申请 accessToken。
     */
    private TrimmedCredential requestAccessToken(String productCode, String deviceId, String sid) {
        try {
            // Sends product_code, device_id and the sid, or an empty string when the sid is null,
            // as a JSON body posted to endpointUrl.
            JSONObject body = new JSONObject();
            body.put("product_code", productCode);
            body.put("device_id", deviceId);
            body.put("", sid == null ? "" : sid);
            HttpResponse response = this.httpClient.send(HttpRequest.post(this.endpointUrl)
                    .header("Content-Type", "application/json")
                    .body(body.toString())
                    .build()
            );
            JSONObject json = new JSONObject(response.string());
            // A code other than 0 or 200 is treated as a business error, and a code that is JSON
            // null or non-numeric reads as -1 here. A response without a code field is accepted
            // and is judged only by whether a token can be extracted.
            if (json.has("code")) {
                int code = json.optInt("code", -1);
                if (code != 0 && code != 200) {
                    throw new IllegalStateException("" + code + ", msg=" + json.optString("msg"));
                }
            }
            String token = extractToken(json);
            if (isBlank(token)) {
                throw new IllegalStateException("");
            }

            String returnSession = extractTokenId(json);
            // Expiry is computed against the time the response arrived; see resolveExpiry.
            long expiresAtDate = resolveExpiry(json, System.currentTimeMillis());
            logger.info("");
            return new TrimmedCredential(token, returnSession, expiresAtDate);
        } catch (Exception e) {
            throw new IllegalStateException("" + e.getMessage(), e);
        }
    }


    /**
     * Non-forced variant of refreshAccessTokenForced.
     */
    public String refreshAccessToken(Context context, String deviceId, String productCode) {
        return refreshAccessTokenForced(context, deviceId, productCode, false);
    }

    public String refreshAccessTokenForced(Context context, String deviceId, String productCode, boolean forceRefresh) {
        try {
            Context applicationContext = context == null ? null : context.getApplicationContext();
            if (applicationContext == null) {
                throw new IllegalArgumentException("");
            }
            String productCode1 = requireProductCode(productCode);
            // The binding is resolved first and the token is then looked up under the binding's
            // terminal code, so the cache key follows the terminal code rather than the raw device
            // id. With forceRefresh true, a request is always attempted before anything is
            // returned outside external mode, and a failed request throws instead of falling back
            // to the cached token.
            ProviderBinding binding = resolveTerminalBinding(applicationContext, deviceId, productCode1);
            return resolveAccessToken(applicationContext, productCode1, binding.getTerminalCode(), forceRefresh);
        } catch (Exception e) {
            logger.errorWithThrowable("Cloud config token refresh failed", e);
            throw new IllegalStateException("" + e.getMessage(), e);
        }
    }

    /**
     * 返回当前凭证状态，不触发网络请求。
     */
    public ResolvedCredential getResolutionState(Context context, String deviceId, String productCode) {
        Context applicationContext = context == null ? null : context.getApplicationContext();

        if (applicationContext == null) {
            throw new IllegalArgumentException("");
        }
        // In external mode the binding is synthetic and no cache is read. The result carries the
        // external source, a fixed true flag, null in the sid and expiry positions and both
        // refresh flags false.
        if (hasExternalToken()) {
            ProviderBinding binding = peekTerminal(deviceId, requireProductCode(productCode));
            return new ResolvedCredential(ResolvedCredential.CredentialSource.EXTERNAL_ACCESS_TOKEN,
                    true,
                    null,
                    null,
                    false,
                    false,
                    binding);
        }
        String productCode1 = requireProductCode(productCode);
        // peekTerminal reads only the in-memory map. Before any resolve it yields an UNRESOLVED
        // binding with no terminal code, and the token state is then reported as empty.
        ProviderBinding binding = peekTerminal(deviceId, productCode1);
        String terminalCode = binding.getTerminalCode();
        CachedToken cacheEntry = terminalCode == null
                ? new CachedToken(null, null, 0L)
                : loadCachedEntry(applicationContext, productCode1, terminalCode);
        long now = System.currentTimeMillis();
        // An expiry of 0 is reported as null. The expired flag needs a token and a recorded expiry
        // at or before now; for example, expiresAt 1000 with now 1000 counts as expired.
        Long timeAt = cacheEntry.expiresAt > 0L ? Long.valueOf(cacheEntry.expiresAt) : null;
        boolean hasLocalToken = CachedToken.hasToken(cacheEntry);
        return new ResolvedCredential(
                ResolvedCredential.CredentialSource.CLOUD_CONFIG,
                hasLocalToken,
                cacheEntry.id,
                timeAt,
                hasLocalToken && cacheEntry.expiresAt > 0L && now >= cacheEntry.expiresAt,
                hasLocalToken && CachedToken.needsRefresh(cacheEntry, now),
                binding);
    }

    /**
     * 解析终端映射与 accessToken，并组装能力路由。
     */
    @Override
    public CapabilityRouting create(Context context, String deviceId, String productCode) {
        try {
            Context applicationContext = context == null ? null : context.getApplicationContext();
            if (applicationContext == null) {
                throw new IllegalArgumentException("");
            }
            String productCode1 = requireProductCode(productCode);
            // May query the backend for the terminal, and throws on the main thread when no
            // binding is known yet.
            ProviderBinding binding = resolveTerminalBinding(applicationContext, deviceId, productCode1);
            String terminalCode = binding.getTerminalCode();

            // The token is cached under productCode and the terminal code; in external mode the
            // external token is returned directly.
            String accessToken = getAccessToken(applicationContext, productCode1, terminalCode);
            // The routing also holds a callback that resolves the token again on demand; see
            // buildResolution.
            return buildResolution(applicationContext, productCode1, terminalCode, accessToken);
        } catch (Exception e) {
            logger.errorWithThrowable("Cloud config resolve failed", e);
            throw new IllegalStateException("" + e.getMessage(), e);
        }
    }

    /**
     * Replaces the external token only when external mode was enabled at construction and the new
     * value is non-blank. The stored value is trimmed, and the result tells whether it was
     * replaced.
     */
    public boolean updateExternalToken(String token) {
        if (externalToken == null) return false;
        String normalized = trimToNull(token);
        if (normalized == null) return false;
        externalToken.value = normalized;
        return true;
    }

    /**
     * Drops the token and the expiry but keeps the sid, so a later token request still sends it.
     */
    private void clearCachedToken(Context context, String productCode, String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences(TOKEN_CACHE_NAME, Context.MODE_PRIVATE);
        String cacheKey = cacheKey(productCode, deviceId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ACCESS_TOKEN_PREFIX + cacheKey);
        editor.remove(EXPIRES_AT_PREFIX + cacheKey);
        editor.putString(DEVICE_ID_PREFIX + cacheKey, deviceId);
        commitEditor(editor, "清理过期 accessToken 缓存失败");
    }

    private void commitEditor(SharedPreferences.Editor editor, String failureMessage) {
        if (!editor.commit()) {
            logger.warn(failureMessage);
        }
    }

    /**
     * Compares the main looper with the calling thread's looper. A thread without a looper gets
     * null from myLooper and passes.
     */
    private void ensureNotMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("accessToken 需要刷新，当前在主线程，已中断本地请求；请使用 refreshAuthenticationAsync() 或在后台线程调用业务能力");
        }
    }

    /**
     * 解析终端映射；同一键的并发请求共享一次查询，查询不可用时回退本地缓存。
     */
    private ProviderBinding resolveTerminalBinding(Context context, String deviceId, String productCode) {
        // External mode never queries; the binding comes straight from peekTerminal.
        if (hasExternalToken()) {
            return peekTerminal(deviceId, productCode);
        }
        String normalizedId = TerminalConfigParser.normalizeDeviceId(deviceId);
        ProviderBinding cached = resolveCache.cache.get(TerminalConfigParser.buildCacheKey(productCode, normalizedId));
        // The main-thread check applies only when no binding for this key is held in memory,
        // because only then can a network query follow. A held binding is returned below without
        // any I/O.
        if ((cached == null
                ? new ProviderBinding(normalizedId, null, null, ProviderBinding.BindingState.UNRESOLVED)
                : cached).getState() == ProviderBinding.BindingState.UNRESOLVED) {
            ensureNotMainThread();
        }
        // Preference-backed store of terminal codes, used as the fallback when the query is
        // unavailable.
        SharedPreferences prefs = context.getSharedPreferences("obtune.terminal.cache", Context.MODE_PRIVATE);
        SharedPrefsConfigStore cache = new SharedPrefsConfigStore(this, prefs);
        ConcurrentHashMap<String, CompletableFuture<ProviderBinding>> pending = resolveCache.secondaryCache;
        String key = TerminalConfigParser.buildCacheKey(productCode, normalizedId);
        ConcurrentHashMap<String, ProviderBinding> resolved = resolveCache.cache;
        // Fast path: a binding already resolved in this instance is returned without touching
        // pending.
        ProviderBinding existing = resolved.get(key);
        if (existing != null) {
            return existing;
        }
        CompletableFuture<ProviderBinding> future = new CompletableFuture<>();
        // putIfAbsent elects one thread per key to run the query. The other threads wait on the
        // winner's future and receive the same binding or the same exception.
        CompletableFuture<ProviderBinding> inFlight = pending.putIfAbsent(key, future);
        if (inFlight != null) {
            try {
                return inFlight.join();
            } catch (CompletionException e) {
                // join wraps a failure in CompletionException, and its cause is rethrown as is.
                // The casts hold because the winner completes exceptionally only with a
                // RuntimeException or an Error.
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw (RuntimeException) e.getCause();
            }
        }
        ProviderBinding binding;
        try {
            // Checked again after winning the election. Another thread may have stored its binding
            // and removed its future between the fast-path read and putIfAbsent, and this check
            // avoids a second query.
            ProviderBinding current = resolved.get(key);
            if (current != null) {
                future.complete(current);
                return current;
            }
            ProviderBinding.BindingState state = ProviderBinding.BindingState.RESOLVED;
            String terminalCode;
            try {
                // A successful query writes its result to the store, including a null meaning no
                // terminal; a null result gives the state UNBOUND.
                terminalCode = TerminalConfigParser.findTerminalCode(
                        queryTerminal(normalizedId, productCode), normalizedId, productCode);
                cache.put(key, terminalCode);
                if (terminalCode == null) {
                    state = ProviderBinding.BindingState.UNBOUND;
                }
            } catch (ConfigException e) {
                terminalCode = cache.get(key);
                if (terminalCode == null || terminalCode.isEmpty()) {
                    throw e;
                }
                state = ProviderBinding.BindingState.CACHED;
            } catch (RuntimeException e) {
                cache.put(key, null);
                throw e;
            }
            // The second value is the terminal code prepended to the normalized id, or the id
            // alone when unbound; for example, code T1 and id abc give T1abc.
            binding = new ProviderBinding(normalizedId,
                    terminalCode == null ? normalizedId : terminalCode + normalizedId,
                    terminalCode,
                    state);
            // Stored before the future completes, so a thread that arrives later finds the binding
            // in resolved instead of starting a new query.
            resolved.put(key, binding);
            future.complete(binding);
        } catch (RuntimeException | Error e) {
            future.completeExceptionally(e);
            throw e;
        } finally {
            // Removes only this thread's own future and leaves any newer entry in place.
            pending.remove(key, future);
        }
        return binding;
    }

    /**
     * Memory-only lookup with no network call, no main-thread check and no preference read. Throws
     * when the device id is blank after normalization.
     */
    private ProviderBinding peekTerminal(String deviceId, String productCode) {
        String deviceId2 = requireDeviceId(deviceId);
        if (hasExternalToken()) {
            // An external binding uses the normalized id in both id positions and has no terminal
            // code.
            return new ProviderBinding(deviceId2, deviceId2, null, ProviderBinding.BindingState.EXTERNAL);
        }
        String normalizedId = TerminalConfigParser.normalizeDeviceId(deviceId2);
        ProviderBinding cached = resolveCache.cache.get(TerminalConfigParser.buildCacheKey(productCode, normalizedId));
        return cached != null ? cached : new ProviderBinding(normalizedId, null, null, ProviderBinding.BindingState.UNRESOLVED);
    }

    /**
     * 规范化并校验 device_id
     */
    private String requireDeviceId(String deviceId) {
        String normalized = normalizeId(deviceId);
        if (isBlank(normalized)) {
            throw new IllegalArgumentException("device_id 不能为空，请通过 ObtuneSdk.init(context, deviceId, ...) 传入");
        }
        return normalized;
    }

    /**
     * 校验 product_code
     */
    private String requireProductCode(String productCode) {
        // Only trims; product_code gets no other normalization.
        String normalized = trimToNull(productCode);
        if (isBlank(normalized)) {
            throw new IllegalArgumentException("product_code 不能为空，请通过 ObtuneSdk.init(context, deviceId, productCode, ...) 传入");
        }
        return normalized;
    }

    /**
     * Public form of the device id normalization used for binding keys.
     */
    public static String normalizeId(String rawId) {
        return TerminalConfigParser.normalizeDeviceId(rawId);
    }

    /**
     * 返回经路由后的 accessToken 申请地址。
     */
    public static String getEndpoint(CloudConfigClient client) {
        return client.endpointUrl;
    }

    /**
     * Returns what getFieldValue returns for the voice_name key, which is the whole fields
     * response body. Failures are wrapped again with a voice_name message.
     */
    public String getVoiceName(Context context, String deviceId, String productCode) {
        try {
            return getFieldValue(context, deviceId, productCode, VOICE_NAME_KEY);
        } catch (Exception e) {
            throw new IllegalStateException("多模态 voice_name 拉取失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the template map of getMeetingMinutesConfig, which maps template names to text. The
     * map is empty whenever that method fell back.
     */
    public Map<String, String> getMeetingMinutesLabels(Context context, String deviceId, String productCode) {
        return getMeetingMinutesConfig(context, deviceId, productCode).getTemplates();
    }

    /**
     * Runs the binding step, the token step and one fields fetch for a trimmed key, and returns
     * the raw response body without extracting the key's value. A missing context or a blank key
     * fails before any request.
     */
    public String getFieldValue(Context context, String deviceId, String productCode, String key) {
        try {
            Context applicationContext = context == null ? null : context.getApplicationContext();
            if (applicationContext == null) {
                throw new IllegalArgumentException("");
            }
            String normalizedKey = trimToNull(key);
            if (normalizedKey == null) {
                throw new IllegalArgumentException("");
            }
            String productCode1 = requireProductCode(productCode);
            ProviderBinding binding = resolveTerminalBinding(applicationContext, deviceId, productCode1);
            String terminalCode = binding.getTerminalCode();
            String accessToken = getAccessToken(applicationContext, productCode1, terminalCode);
            return fetchFields(accessToken, productCode1, normalizedKey);
        } catch (Exception e) {
            throw new IllegalStateException("" + e.getMessage(), e);
        }
    }

    /**
     * Fetches the MeetingMinutesTemplate field first. Labels and the mind-map template are
     * requested separately only when the first response lacks them. Any Exception, including
     * binding or token failures and a response without templates, is logged and turns into an
     * empty config, so callers must handle empty maps.
     */
    public MeetingMinutesConfig getMeetingMinutesConfig(Context context, String deviceId, String productCode) {
        try {
            Context applicationContext = context == null ? null : context.getApplicationContext();
            if (applicationContext == null) {
                throw new IllegalArgumentException("");
            }
            String productCode1 = requireProductCode(productCode);
            ProviderBinding binding = resolveTerminalBinding(applicationContext, deviceId, productCode1);
            String terminalCode = binding.getTerminalCode();
            String accessToken = getAccessToken(applicationContext, productCode1, terminalCode);
            String responseJson = fetchFields(accessToken, productCode1, MEETING_MINUTES_KEY);
            MeetingMinutesConfig parsed = parseMeetingMinutesTemplate(responseJson);
            // The extra labels request runs only when the template response had no labels. Fetched
            // entries override parsed entries with the same name.
            if (parsed.getLabels().isEmpty()) {
                Map<String, List<String>> labels = fetchLabels(accessToken, productCode1);
                if (!labels.isEmpty()) {
                    Map<String, List<String>> merged = new LinkedHashMap<>(parsed.getLabels());
                    merged.putAll(labels);
                    parsed = new MeetingMinutesConfig(parsed.getTemplates(), merged, parsed.getMindMapTemplate());
                }
            }
            // The mind-map request is skipped when the template response already carried a
            // template. A blank fetch result keeps the blank value.
            if (isBlank(parsed.getMindMapTemplate())) {
                String mindMap = fetchMindMapTemplate(accessToken, productCode1);
                if (!isBlank(mindMap)) {
                    parsed = new MeetingMinutesConfig(parsed.getTemplates(), parsed.getLabels(), mindMap);
                }
            }
            return parsed;
        } catch (Exception e) {
            logger.warn("会议总结配置拉取失败，回退本地模版: " + e.getMessage());
            return MeetingMinutesConfig.empty();
        }
    }

    /**
     * True only when external mode exists and its current value is non-blank.
     */
    public boolean hasExternalToken() {
        return !isBlank(externalToken == null ? null : externalToken.value);
    }

    /**
     * Double-checked path. The cache is first read without the lock. Only a miss, a token that
     * needs refresh or a forced refresh goes on to the main-thread check and the lock, where the
     * cache is read again.
     */
    private String resolveAccessToken(Context context,
                                      String productCode,
                                      String deviceId,
                                      boolean forceRefresh) {
        // External mode returns the injected token unchanged and never touches the cache.
        if (hasExternalToken()) {
            return externalToken.value;
        }
        CachedToken cacheEntry = loadCachedEntry(context, productCode, deviceId);
        if (!forceRefresh
                && CachedToken.hasToken(cacheEntry)
                && !CachedToken.needsRefresh(cacheEntry, System.currentTimeMillis())) {
            return cacheEntry.token;
        }
        // 缓存未命中或强制刷新时需要走网络；在主线程上直接抛出异常。
        ensureNotMainThread();
        // All token requests of this instance serialize on lock. In a non-forced call, a thread
        // that waited finds the token just stored by the previous holder when it re-reads the
        // cache, and returns it without a request.
        synchronized (lock) {
            return requestAccessTokenLocked(context, productCode, deviceId, forceRefresh);
        }
    }

    private String requestAccessTokenLocked(Context context,
                                            String productCode,
                                            String deviceId,
                                            boolean forceRefresh) {
        // Checked again under the lock with the same rule as hasExternalToken.
        String injectedToken = externalToken == null ? null : externalToken.value;
        if (!isBlank(injectedToken)) {
            logger.info("使用外部提供的 accessToken，跳过授权请求");
            return injectedToken;
        }
        long now = System.currentTimeMillis();
        // Re-read under the lock, so a token stored by the thread that held the lock before is
        // reused.
        CachedToken cacheEntry = loadCachedEntry(context, productCode, deviceId);
        if (CachedToken.hasToken(cacheEntry) && cacheEntry.expiresAt > 0L && now >= cacheEntry.expiresAt) {
            logger.info("本地 accessToken 已过期，将携带本地 sid 重新申请");
        }
        if (!forceRefresh
                && CachedToken.hasToken(cacheEntry)
                && !CachedToken.needsRefresh(cacheEntry, now)) {
            logger.debug("复用本地有效 accessToken");
            return cacheEntry.token;
        }
        if (forceRefresh) {
            logger.info("");
        }
        ensureNotMainThread();
        // The cached sid, or an empty string when there is none, goes into the request body; this
        // is how an expired token is renewed with the local sid.
        String sidToUse = !isBlank(cacheEntry.id) ? cacheEntry.id : "";
        try {
            TrimmedCredential token = requestAccessToken(productCode, deviceId, sidToUse);
            // A sid in the response replaces the local one. Otherwise the sent sid is stored
            // again, and when neither is present the stored sid is removed.
            String responseSid = firstNonBlank(token.secondary, sidToUse);
            storeCachedToken(context,
                    productCode,
                    deviceId,
                    token.primary,
                    responseSid,
                    token.timestamp);
            return token.primary;
        } catch (Exception e) {
            // 刷新失败时，若本地 token 尚未过期则回退使用
            if (!forceRefresh && CachedToken.hasToken(cacheEntry) && cacheEntry.expiresAt > System.currentTimeMillis()) {
                logger.warn("accessToken 刷新失败，回退使用当前有效 token: " + e.getMessage());
                return cacheEntry.token;
            }
            throw new IllegalStateException("" + e.getMessage(), e);
        }
    }

    /**
     * Looks for the token in this order: data.access_token, data.accessToken, data.token, then
     * data itself when it is a non-blank string, then the same three names on the root. The result
     * is trimmed, or null when nothing matches; for example, data ' abc ' yields abc.
     */
    private String extractToken(JSONObject root) {
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            String token = firstNonBlank(
                    data.optString("access_token", null),
                    data.optString("accessToken", null),
                    data.optString("token", null)
            );
            if (!isBlank(token)) {
                return token;
            }
        }
        Object dataValue = root.opt("data");
        if (dataValue instanceof String && !isBlank((String) dataValue)) {
            return ((String) dataValue).trim();
        }
        return firstNonBlank(
                root.optString("access_token", null),
                root.optString("accessToken", null),
                root.optString("token", null)
        );
    }

    /**
     * Returns the first present value even when it is zero or negative, so later candidates are
     * not consulted once an earlier one exists.
     */
    private Long firstNonNull(Long... values) {
        if (values == null) {
            return null;
        }
        for (Long value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Used for relative lifetimes. Values under 1,000,000 are read as seconds, so 7200 becomes
     * 7,200,000 ms; larger values are taken as milliseconds already, so 1,800,000 stays 30
     * minutes. Zero, negative or null yields null.
     */
    private Long toMillisIfSeconds(Long value) {
        if (value == null || value <= 0L) {
            return null;
        }
        if (value < 1_000_000L) {
            return value * 1000L;
        }
        return value;
    }

    /**
     * Used for absolute expiry times. 1,700,000,000 is below the threshold and becomes
     * 1,700,000,000,000 ms, while 1,700,000,000,000 is kept as is. Zero, negative or null yields
     * null.
     */
    private Long toEpochMillis(Long value) {
        if (value == null || value <= 0L) {
            return null;
        }
        // Unix 秒通常在 10^9~10^10，毫秒一般 >= 10^12，避免把秒误判成毫秒
        if (value < SECONDS_THRESHOLD) {
            return value * 1000L;
        }
        return value;
    }

    private long resolveExpiry(JSONObject root, long now) {
        // Fields in data come before fields on the root, and snake_case comes before camelCase.
        // Because firstNonNull stops at the first field present, an expires_at of 0 in data hides
        // any expiresAt later in the list.
        JSONObject data = root.optJSONObject("data");
        // 先解析绝对过期时间，再解析相对有效期。
        Long absMillis = toEpochMillis(firstNonNull(
                readLongField(data, "expires_at"),
                readLongField(data, "expiresAt"),
                readLongField(root, "expires_at"),
                readLongField(root, "expiresAt")
        ));
        // An absolute time at or before now is ignored, and the relative lifetime is tried next.
        if (absMillis != null && absMillis > now) {
            return absMillis;
        }
        // Example: expires_in 3600 with now equal to N gives N + 3,600,000.
        Long relSeconds = firstNonNull(
                readLongField(data, "expires_in"),
                readLongField(data, "expiresIn"),
                readLongField(root, "expires_in"),
                readLongField(root, "expiresIn")
        );
        Long relMillis = toMillisIfSeconds(relSeconds);
        if (relMillis != null && relMillis > 0L) {
            return now + relMillis;
        }
        // When neither time is usable, the token is kept for DEFAULT_TTL_MS, which is 1,800,000
        // ms.
        return now + DEFAULT_TTL_MS;
    }

    /**
     * 读取响应中返回的 sid。
     */
    private String extractTokenId(JSONObject root) {
        // When data is an object only data is searched, so a sid on the root is then ignored; the
        // root is read only when data is missing or not an object. Blank values yield null.
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            return trimToNull(data.optString("", null));
        }
        return trimToNull(root.optString("", null));
    }

    /**
     * Non-forced token lookup used by the fields and routing paths.
     */
    private String getAccessToken(Context context, String productCode, String deviceId) {
        return resolveAccessToken(context, productCode, deviceId, false);
    }

    private String buildFieldsUrl(String baseUrl) {
        if (isBlank(baseUrl)) return FIELDS_URL;
        try {
            URL url = new URL(baseUrl);
            StringBuilder sb = new StringBuilder();
            sb.append(url.getProtocol()).append("://").append(url.getHost());
            if (url.getPort() > 0) sb.append(':').append(url.getPort());
            sb.append(FIELDS_PATH);
            return sb.toString();
        } catch (Exception e) {
            return FIELDS_URL;
        }
    }

    /**
     * Sends a GET with URL-encoded product_code and fields parameters and returns the body as
     * received; no code field is checked here, and callers parse the body. A non-blank token is
     * sent both as a Bearer Authorization header and as a token header; a blank token sends
     * neither.
     */
    private String fetchFields(String accessToken, String productCode, String fields) {
        try {
            String url = fieldsUrl
                    + "?product_code=" + urlEncode(productCode)
                    + "&fields=" + urlEncode(fields);
            HttpRequest.Builder rb = HttpRequest.get(url)
                    .header("Accept", "application/json");
            if (!isBlank(accessToken)) {
                rb.header("Authorization", "Bearer " + accessToken);
                rb.header("token", accessToken);
            }
            HttpResponse response = this.httpClient.send(rb.build());
            String body = response.string();
            // A null or whitespace-only body counts as a failure.
            if (body == null || !containsNonWhitespace(body)) {
                throw new IllegalStateException("云端返回为空");
            }
            logger.info("已获取字段配置: " + fields);
            return body;
        } catch (Exception e) {
            throw new IllegalStateException("" + e.getMessage(), e);
        }
    }

    /**
     * Null encodes as an empty string. Form encoding turns spaces into + and non-ASCII characters
     * into UTF-8 percent escapes, so 'a b' becomes a+b. If encoding throws, the raw value is
     * returned.
     */
    private String urlEncode(String value) {
        String safe = value == null ? "" : value;
        try {
            return URLEncoder.encode(safe, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return safe;
        }
    }

    /**
     * Parses the body, which may be an object, an array or a bare value, and rejects business
     * error codes. It then searches anywhere for the MeetingMinutesTemplate key, including inside
     * JSON held in strings. A missing key or no usable template throws; labels and the mind-map
     * template are optional and come from the same response.
     */
    private MeetingMinutesConfig parseMeetingMinutesTemplate(String data) {
        if (isBlank(data)) {
            throw new IllegalStateException("会议总结模版响应为空");
        }
        try {
            Object root = new JSONTokener(data).nextValue();
            checkResponseCode(root);
            Object templateNode = findValue(root, MEETING_MINUTES_KEY);
            if (templateNode == null || templateNode == JSONObject.NULL) {
                throw new IllegalStateException("响应中未找到 MeetingMinutesTemplate");
            }
            Map<String, String> templates = new LinkedHashMap<>();
            collectTemplates(templateNode, templates);
            if (templates.isEmpty()) {
                throw new IllegalStateException("未解析到有效会议总结模版");
            }
            Map<String, List<String>> labels = extractLabelFields(root);
            String mindMapTemplate = extractFirstTemplate(findValue(root, MINDMAP_KEY));
            return new MeetingMinutesConfig(templates, labels, mindMapTemplate);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("" + e.getMessage(), e);
        }
    }

    /**
     * Tries each labels spelling with its own request. A failed or empty result moves on to the
     * next key, and the first non-empty map wins; if both fail the result is an empty map.
     */
    private Map<String, List<String>> fetchLabels(String accessToken, String productCode) {
        String[] keys = new String[]{MEETING_MINUTES_LABALS_KEY, MINUTES_LABELS_KEY};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            try {
                String data = fetchFields(accessToken, productCode, key);
                Map<String, List<String>> labels = parseLabels(data);
                if (!labels.isEmpty()) {
                    logger.info("已获取会议总结 labels 配置字段: " + key);
                    return labels;
                }
            } catch (Exception ignored) {
                // try next key
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Any parse or code error yields an empty map instead of an exception.
     */
    private Map<String, List<String>> parseLabels(String data) {
        if (isBlank(data)) {
            return Collections.emptyMap();
        }
        try {
            Object root = new JSONTokener(data).nextValue();
            checkResponseCode(root);
            return extractLabelFields(root);
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * The MeetingMinutesLabals spelling is searched first; the other spelling is used only when
     * the first is absent or JSON null.
     */
    private Map<String, List<String>> extractLabelFields(Object root) {
        Object labelsNode = findValue(root, MEETING_MINUTES_LABALS_KEY);
        if (labelsNode == null || labelsNode == JSONObject.NULL) {
            labelsNode = findValue(root, MINUTES_LABELS_KEY);
        }
        if (labelsNode == null || labelsNode == JSONObject.NULL) {
            return Collections.emptyMap();
        }
        LinkedHashMap<String, List<String>> labels = new LinkedHashMap<>();
        collectLabelFields(labelsNode, labels);
        return labels;
    }

    /**
     * Unlike the template parse, this does not check the response code. A missing key, no template
     * or any failure yields an empty string.
     */
    private String fetchMindMapTemplate(String accessToken, String productCode) {
        try {
            String data = fetchFields(accessToken, productCode, MINDMAP_KEY);
            Object root = new JSONTokener(data).nextValue();
            Object templateNode = findValue(root, MINDMAP_KEY);
            if (templateNode == null || templateNode == JSONObject.NULL) {
                return "";
            }
            String template = extractFirstTemplate(templateNode);
            if (!isBlank(template)) {
                logger.info("");
            }
            return template;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only an object root carries a code. A missing code, or one that readLongField cannot read as
     * an integer, passes, and so do 0 and 200; a code of '401' throws with the msg attached.
     */
    private void checkResponseCode(Object root) {
        if (!(root instanceof JSONObject)) {
            return;
        }
        JSONObject json = (JSONObject) root;
        Long code = readLongField(json, "code");
        if (code == null || code == 0L || code == 200L) {
            return;
        }
        String msg = json.optString("msg");
        throw new IllegalStateException("" + code + ", msg=" + msg);
    }

    /**
     * Depth-first search for the first value under key. An object's own key is taken before its
     * children are searched, and children and array items are visited in iteration order. A string
     * starting with { or [ is parsed and searched, so JSON embedded as text is found, and strings
     * that fail to parse are ignored. JSON null results from nested levels are skipped, but a
     * direct hit can return JSONObject.NULL, which callers test.
     */
    private Object findValue(Object node, String key) {
        if (node == null || node == JSONObject.NULL) {
            return null;
        }
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            if (json.has(key)) {
                return json.opt(key);
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String childKey = keys.next();
                Object result = findValue(json.opt(childKey), key);
                if (result != null && result != JSONObject.NULL) {
                    return result;
                }
            }
            return null;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                Object result = findValue(array.opt(i), key);
                if (result != null && result != JSONObject.NULL) {
                    return result;
                }
            }
            return null;
        }
        if (node instanceof String) {
            String text = trimToNull((String) node);
            if (text == null) {
                return null;
            }
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    Object nested = new JSONTokener(text).nextValue();
                    return findValue(nested, key);
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Collects name-to-text pairs. An object with a non-blank name-like field (name, label, title,
     * key) and a non-blank text-like field (value, prompt, content, template) becomes one entry
     * and is not searched further; any other object has all its values searched. Arrays are
     * walked, JSON text in strings is parsed, and other values are ignored. putIfAbsent keeps the
     * first text for a repeated name; for example, name brief with prompt Summarize gives brief
     * mapped to Summarize.
     */
    private void collectTemplates(Object node, Map<String, String> templates) {
        if (node == null || node == JSONObject.NULL) {
            return;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collectTemplates(array.opt(i), templates);
            }
            return;
        }
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            String name = firstNonBlank(
                    json.optString("name", null),
                    json.optString("label", null),
                    json.optString("title", null),
                    json.optString("key", null)
            );
            String value = firstNonBlank(
                    json.optString("value", null),
                    json.optString("prompt", null),
                    json.optString("content", null),
                    json.optString("template", null)
            );
            if (!isBlank(name) && !isBlank(value)) {
                templates.putIfAbsent(name, value);
                return;
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                collectTemplates(json.opt(key), templates);
            }
            return;
        }
        if (node instanceof String) {
            String text = trimToNull((String) node);
            if (text == null) {
                return;
            }
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    Object nested = new JSONTokener(text).nextValue();
                    collectTemplates(nested, templates);
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Works like collectTemplates but builds label lists. An object that yields an entry is still
     * searched further, so nested named entries are collected too, and the first list found for a
     * name wins.
     */
    private void collectLabelFields(Object node, Map<String, List<String>> labels) {
        if (node == null || node == JSONObject.NULL) {
            return;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collectLabelFields(array.opt(i), labels);
            }
            return;
        }
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            String name = firstNonBlank(
                    json.optString("name", null),
                    json.optString("label", null),
                    json.optString("title", null),
                    json.optString("key", null)
            );
            List<String> values = extractLabelList(json);
            if (!isBlank(name) && !values.isEmpty()) {
                labels.putIfAbsent(name, values);
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                collectLabelFields(json.opt(key), labels);
            }
            return;
        }
        if (node instanceof String) {
            String text = trimToNull((String) node);
            if (text == null) {
                return;
            }
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    Object nested = new JSONTokener(text).nextValue();
                    collectLabelFields(nested, labels);
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Merges the items under labels with the items under value, in that order and without
     * duplicates; for example, labels [a] with value [a, b] gives [a, b].
     */
    private List<String> extractLabelList(JSONObject json) {
        Set<String> labels = new LinkedHashSet<>();
        collectLabelValues(json.opt("labels"), labels);
        collectLabels(json.opt("value"), labels);
        if (labels.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(labels);
    }

    /**
     * Reads the value side of a label entry. An object contributes its labels and, recursively,
     * its value; an array's items are taken; a string is used only when it holds JSON text. A
     * plain string under value is therefore not a label, while the same string under labels is.
     */
    private void collectLabels(Object node, Set<String> labels) {
        if (node == null || node == JSONObject.NULL) {
            return;
        }
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            collectLabelValues(json.opt("labels"), labels);
            if (json.has("value")) {
                collectLabels(json.opt("value"), labels);
            }
            return;
        }
        if (node instanceof JSONArray) {
            collectLabelValues(node, labels);
            return;
        }
        if (node instanceof String) {
            String text = trimToNull((String) node);
            if (text == null) {
                return;
            }
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    Object nested = new JSONTokener(text).nextValue();
                    collectLabels(nested, labels);
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Leaf collector. Arrays are walked, and objects contribute their labels, label and value
     * members. Non-blank strings are added trimmed and verbatim, even when they look like JSON,
     * while numbers and booleans are ignored.
     */
    private void collectLabelValues(Object node, Set<String> labels) {
        if (node == null || node == JSONObject.NULL) {
            return;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collectLabelValues(array.opt(i), labels);
            }
            return;
        }
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            if (json.has("labels")) {
                collectLabelValues(json.opt("labels"), labels);
            }
            if (json.has("label")) {
                collectLabelValues(json.opt("label"), labels);
            }
            if (json.has("value")) {
                collectLabelValues(json.opt("value"), labels);
            }
            return;
        }
        if (node instanceof String) {
            String text = trimToNull((String) node);
            if (text != null) {
                labels.add(text);
            }
        }
    }

    /**
     * Returns the text of the first template found by collectTemplates, or an empty string when
     * none is found.
     */
    private String extractFirstTemplate(Object node) {
        LinkedHashMap<String, String> templates = new LinkedHashMap<>();
        collectTemplates(node, templates);
        for (String value : templates.values()) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Accepts JSON numbers, truncated to long so 3600.9 becomes 3600, and trimmed decimal integer
     * strings. Anything else, including the string 1.5 or an absent key, gives null.
     */
    private Long readLongField(JSONObject node, String key) {
        if (node == null || isBlank(key) || !node.has(key)) {
            return null;
        }
        Object value = node.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String trimmed = trimToNull((String) value);
            if (trimmed == null) {
                return null;
            }
            try {
                return Long.parseLong(trimmed);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first value that is non-blank after trimming, already trimmed.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed;
    }

    /**
     * Blank means null or empty after trim, and trim strips only characters up to U+0020;
     * containsNonWhitespace uses a wider rule.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private CapabilityRouting buildResolution(Context context,
                                            String productCode,
                                            String deviceId,
                                            String accessToken) {

        // The one-slot holder lets the credential callback reach the config, which is built only
        // after the callback is created. Until holder[0] is set, the callback resolves a token
        // without writing it back.
        ProviderConfig[] holder = new ProviderConfig[1];
        // A single provider, with each of the nine listed capabilities limited to 1.
        ProviderConfig.Builder builder = new ProviderConfig.Builder("telmeza")
                .setContext(context)
                .setCapabilityLimit(Capability.RECOGNITION, 1)
                .setCapabilityLimit(Capability.STREAMING_RECOGNITION, 1)
                .setCapabilityLimit(Capability.TRANSLATION, 1)
                .setCapabilityLimit(Capability.SYNTHESIS, 1)
                .setCapabilityLimit(Capability.LLM, 1)
                .setCapabilityLimit(Capability.IMAGE_GENERATION, 1)
                .setCapabilityLimit(Capability.INTERPRETATION, 1)
                .setCapabilityLimit(Capability.MULTIMODAL_CHAT, 1)
                .setCapabilityLimit(Capability.MEMORY_CONVERSATION, 1);

        // The token known at this point is seeded into the options; a blank token adds no option.
        attachTokenParam(builder, accessToken);

        if (externalToken != null) {
            // 外部提供的 accessToken 直接作为凭证来源
            builder.setCredentialSource(externalToken);
        } else {
            // 按需解析或申请 accessToken
            builder.setCredentialSource(() -> resolveTokenForEvent(context, productCode, deviceId, holder));
        }

        ProviderConfig config = builder.build();
        holder[0] = config;

        // The routing gets a one-element provider list and the same provider id in each of its
        // seven id positions.
        return new CapabilityRouting(
                Collections.singletonList(config),
                config.getProviderId(),
                config.getProviderId(),
                config.getProviderId(),
                config.getProviderId(),
                config.getProviderId(),
                config.getProviderId(),
                config.getProviderId()
        );
    }

    /**
     * Puts the token under TOKEN_KEY as a one-entry options map, and does nothing for a blank
     * token.
     */
    private void attachTokenParam(ProviderConfig.Builder builder, String token) {
        if (isBlank(token)) return;
        Map<String, String> options = new HashMap<>();
        options.put(TOKEN_KEY, token);
        builder.putOptions(options);
    }

    /**
     * Credential callback. It resolves the token through the normal cached path, which may request
     * a new token and therefore throws on the main thread when a refresh is due. It then writes
     * the token into the config's TOKEN_KEY option, so the option follows the latest token.
     */
    private String resolveTokenForEvent(Context context,
                                        String productCode,
                                        String deviceId,
                                        ProviderConfig[] holder) {
        String nextToken = resolveAccessToken(context, productCode, deviceId, false);

        ProviderConfig activeConfig = holder[0];
        if (activeConfig != null) {
            activeConfig.putOption(TOKEN_KEY, nextToken);
        }
        return nextToken;
    }

    /**
     * 向后端查询终端映射，返回原始响应体。
     */
    private String queryTerminal(String deviceId, String productCode) {
        try {
            URL base = new URL(endpointUrl);
            String url = new URL(base, "/api/v1/license/terminal/query").toString();
            JSONObject body = new JSONObject()
                    .put("terminal_did", deviceId)
                    .put("product_code", productCode);
            HttpResponse response = this.httpClient.send(HttpRequest.post(url)
                    .header("Content-Type", "application/json")
                    .body(body.toString())
                    .build());
            // Returns the raw body, which findTerminalCode interprets.
            return response.string();
        } catch (HttpException ex) {
            // An HTTP error with a known status below 500 propagates unchanged. A status of -1 or
            // 5xx becomes ConfigException, which lets resolveTerminalBinding fall back to the
            // stored code.
            if (ex.getStatusCode() != -1 && ex.getStatusCode() < 500) {
                throw ex;
            }
            throw new ConfigException("Terminal query unavailable", ex);
        } catch (Exception e) {
            throw new IllegalStateException("Terminal query failed", e);
        }
    }

    // ===================== 缓存键 =====================

    private String cacheKey(String productCode, String deviceId) {
        // The routed token endpoint, a colon and the binding key form the key, so tokens from
        // different endpoints never share preference entries.
        return this.endpointUrl + ":" + TerminalConfigParser.buildCacheKey(productCode, deviceId);
    }

    /**
     * Normalized meeting-minutes configuration: template name to text, label name to label list,
     * and the mind-map template text. The constructor copies and cleans its inputs and stores
     * unmodifiable or empty maps, so later changes to the passed maps do not reach it.
     */
    public static final class MeetingMinutesConfig {
        private final Map<String, String> templates;
        private final Map<String, List<String>> labels;
        private final String mindMapTemplate;

        public MeetingMinutesConfig(Map<String, String> templates, Map<String, List<String>> labels) {
            this(templates, labels, "");
        }

        public MeetingMinutesConfig(Map<String, String> templates, Map<String, List<String>> labels, String mindMapTemplate) {
            this.templates = normalizeTemplates(templates);
            this.labels = normalizeLabels(labels);
            // Null becomes an empty string; any other value is trimmed.
            this.mindMapTemplate = mindMapTemplate == null ? "" : mindMapTemplate.trim();
        }

        /**
         * Fallback returned by getMeetingMinutesConfig on failure, with no templates, no labels
         * and empty mind-map text.
         */
        public static MeetingMinutesConfig empty() {
            return new MeetingMinutesConfig(Collections.<String, String>emptyMap(),
                    Collections.<String, List<String>>emptyMap());
        }

        public Map<String, String> getTemplates() {
            return templates;
        }

        public Map<String, List<String>> getLabels() {
            return labels;
        }

        public String getMindMapTemplate() {
            return mindMapTemplate;
        }

        /**
         * Keys and values are trimmed, and entries with a null or blank key or value are dropped.
         * When two keys trim to the same text the later entry wins, so keys 'a' and 'a ' keep the
         * second value.
         */
        private static Map<String, String> normalizeTemplates(Map<String, String> templates) {
            if (templates == null || templates.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : templates.entrySet()) {
                String key = entry.getKey() == null ? null : entry.getKey().trim();
                String value = entry.getValue() == null ? null : entry.getValue().trim();
                if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                    continue;
                }
                out.put(key, value);
            }
            return out.isEmpty() ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(out);
        }

        /**
         * Uses the same key rules as the templates. An entry whose list is empty after cleaning is
         * dropped.
         */
        private static Map<String, List<String>> normalizeLabels(Map<String, List<String>> labels) {
            if (labels == null || labels.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, List<String>> out = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : labels.entrySet()) {
                String key = entry.getKey() == null ? null : entry.getKey().trim();
                if (key == null || key.isEmpty()) {
                    continue;
                }
                List<String> values = normalizeLabelList(entry.getValue());
                if (values.isEmpty()) {
                    continue;
                }
                out.put(key, values);
            }
            return out.isEmpty() ? Collections.<String, List<String>>emptyMap() : Collections.unmodifiableMap(out);
        }

        /**
         * Trims items, drops null and blank ones and removes duplicates while keeping first-seen
         * order; for example, ' x', 'x' and an empty string become [x].
         */
        private static List<String> normalizeLabelList(List<String> values) {
            if (values == null || values.isEmpty()) {
                return Collections.emptyList();
            }
            Set<String> set = new LinkedHashSet<>();
            for (String v : values) {
                if (v == null) {
                    continue;
                }
                String value = v.trim();
                if (!value.isEmpty()) {
                    set.add(value);
                }
            }
            return set.isEmpty() ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(set));
        }
    }
}
