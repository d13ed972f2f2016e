/*
 * Rewrites request URLs on allowed service hosts so they point at an override base, for example a
 * local proxy, and otherwise leaves them alone. All state is static and process-wide: an enabled
 * flag, an override URI, and the last system-property value that was applied. Each public read
 * (isEnabled, routeUrl, currentBaseUrl) first checks the system property again, so setting or
 * changing it at runtime turns routing on without any other call. setEnabled and setOverride
 * change the same state directly, but a later change of the property replaces what they set.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.endpoint.ApiEndpoints;

/**
 * Process-wide static routing, off by default. While disabled, routeUrl returns URLs unchanged and
 * currentBaseUrl returns null. The system property {@value #BASE_URL_PROPERTY} (e.g.
 * "http://127.0.0.1:8080") turns routing on and points every service host at that base.
 */
public final class LangHostRouter {
    private static final URI DEFAULT_URI = URI.create("https://lang.acme.example");
    /**
     * The second host is listed by name here, but isAllowedHost checks it separately and accepts
     * it only with no port or port 443.
     */
    private static final Set<String> ALLOWED_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("lang.acme-cn.example", DEFAULT_URI.getHost())));
    public static final String BASE_URL_PROPERTY = "obtune.baseUrl";
    private static final AtomicBoolean ENABLED = new AtomicBoolean(false);
    private static final AtomicReference<URI> OVERRIDE = new AtomicReference<URI>();

    /**
     * The property value that was last turned into an override; it lets each call skip the parse
     * while the property has not changed.
     */
    private static volatile String appliedProperty;

    /** A newly set or changed {@value #BASE_URL_PROPERTY} turns routing on towards its base. */
    private static void applyBaseUrlProperty() {
        final String configured = System.getProperty(BASE_URL_PROPERTY);
        // A blank or removed property changes nothing, so routing stays on with the last base once
        // it has been enabled this way.
        if (!isBlank(configured) && !configured.equals(appliedProperty)) {
            appliedProperty = configured;
            setOverride(configured);
            setEnabled(true);
        }
    }

    private LangHostRouter() {}


    /**
     * With no override, or when the override could not be parsed, routing targets DEFAULT_URI.
     */
    private static URI currentBase() {
        final URI override = OVERRIDE.get();
        return override != null ? override : DEFAULT_URI;
    }
    private static boolean isBlank(String value) { return value == null || value.trim().isEmpty(); }
    public static boolean isEnabled() {
        applyBaseUrlProperty();
        return ENABLED.get();
    }
    /**
     * Puts the base's path in front of the request path. With base path "/proxy/" and request
     * "/v1/tts" the result is "/proxy/v1/tts"; a blank request gives "/proxy"; a root or empty
     * base path keeps the request path as it is.
     */
    private static String resolvePath(String basePath, String requestPath) {
        String path = isBlank(requestPath) ? "/" : requestPath;
        final String relativePath = normalizePath(basePath);
        if (relativePath.isEmpty() || "/".equals(relativePath)) return path;
        if ("/".equals(path)) return relativePath;
        return relativePath + path;
    }

    /**
     * Gives a path with one leading slash and no trailing slash, or "" for blank and "/". For
     * example " api// " becomes "/api".
     */
    private static String normalizePath(String path) {
        if (isBlank(path) || "/".equals(path)) return "";
        String value = path.trim();
        if (!value.startsWith("/")) { value = "/".concat(value); }
        while (value.endsWith("/") && value.length() > 1) { value = value.substring(0, value.length() - 1); }
        return value;
    }
    private static URI parseBase(String value) {
        if (isBlank(value)) { return null; }
        final String candidate = value.trim();
        URI parsed = parseUri(candidate);
        if (parsed != null && !isBlank(parsed.getHost())) { return parsed; }
        if (candidate.contains("://")) { return null; }
        parsed = parseUri("https://".concat(candidate));
        return parsed == null || isBlank(parsed.getHost())
                ? null : parsed;
    }

    private static URI parseUri(String value) {
        try { return URI.create(value); } catch (Exception ignored) { return null; }
    }

    /**
     * Only URLs on allowed hosts are rewritten. Scheme, query and fragment come from the source
     * (https/wss become http/ws when the base is plain http); user info, host and port come from
     * the base. Any failure returns the input unchanged.
     */
    public static String routeUrl(String url) {
        applyBaseUrlProperty();
        if (!ENABLED.get() || isBlank(url)) { return url; }
        final URI source = parseUri(url);
        if (source == null || !isAllowedHost(source)) { return url; }
        final URI target = currentBase();
        // Uses the raw (still percent-encoded) paths so that escapes are not decoded twice when
        // the new URI is built.
        final String path = resolvePath(target.getRawPath(), source.getRawPath());
        try {
            String scheme = source.getScheme();
            if ("http".equalsIgnoreCase(target.getScheme())) { scheme = scheme.toLowerCase(Locale.ROOT).startsWith("ws") ? "ws" : "http"; }
            return new URI(scheme + "://" + target.getRawAuthority() + path + (source.getRawQuery() != null ? "?" + source.getRawQuery() : "") + (source.getRawFragment() != null ? "#" + source.getRawFragment() : "")).toString();
        } catch (Exception ignored) { return url; }
    }

    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled);
    }

    public static void setOverride(String proxyBase) {
        // A value that cannot be parsed stores null, so currentBase falls back to the default URI
        // and does not keep the previous override.
        OVERRIDE.set(parseBase(proxyBase));
    }

    private static boolean isAllowedHost(URI uri) {
        final String host = uri.getHost();
        if (isBlank(host)) { return false; }
        final String normalized = host.toLowerCase(Locale.ROOT);
        if ("lang.acme-cn.example".equals(normalized)) { return uri.getPort() == -1 || uri.getPort() == 443; }
        // Host names are compared in lower case; hosts outside this set are still accepted when
        // ApiEndpoints.isAllowedHost accepts them.
        return ALLOWED_HOSTS.contains(normalized) || ApiEndpoints.isAllowedHost(normalized);
    }
    public static String currentBaseUrl() {
        applyBaseUrlProperty();
        if (!ENABLED.get()) { return null; }
        // Returns the default base's text when routing is on but no override is set.
        return currentBase().toString();
    }
}
