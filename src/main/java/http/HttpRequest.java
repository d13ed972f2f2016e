/*
 * Immutable HTTP request made through a Builder from the get, post or delete factories. The
 * builder checks the URL and method, gathers headers and an optional body, and build snapshots
 * them. HttpClient later reads the URL, method, headers and body from the built request.
 */
package http;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class HttpRequest {
    private final String url;
    private final HttpMethod method;
    private final Map<String, String> headers;
    private final byte[] body;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // The headers are copied at build time, so later changes to the builder do not reach a
        // request that is already built, and one builder can produce several requests.
        this.headers = Collections.unmodifiableMap(new HashMap<>(builder.headers));
        // The body is cloned here and again in getBody, so neither the builder's array nor a
        // caller's array can change the request.
        this.body = builder.body == null ? null : builder.body.clone();
    }

    public static Builder delete(String url) {
        return new Builder(url, HttpMethod.DELETE);
    }

    public static Builder get(String url) {
        return new Builder(url, HttpMethod.GET);
    }

    public static Builder post(String url) {
        return new Builder(url, HttpMethod.POST);
    }

    public byte[] getBody() {
        // Each call returns a new copy, so HttpClient and other callers may change the array
        // freely.
        return body == null ? null : body.clone();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public enum HttpMethod {
        GET, POST, DELETE
    }

    public static final class Builder {
        private final String url;
        private final HttpMethod method;
        private Map<String, String> headers = new HashMap<>();
        private byte[] body;

        private Builder(String url, HttpMethod method) {
            // A blank or null URL fails here with IllegalArgumentException, before HttpClient ever
            // tries to parse it.
            if (url == null || url.isBlank()) {
                throw new IllegalArgumentException("url cannot be null or blank");
            }
            this.url = url;
            this.method = Objects.requireNonNull(method, "method cannot be null");
        }

        /**
         * A String body is encoded as UTF-8; null removes any body set earlier, so the request
         * goes out without one.
         */
        public Builder body(String body) {
            if (body == null) {
                this.body = null;
            } else {
                this.body = body.getBytes(StandardCharsets.UTF_8);
            }
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body == null ? null : body.clone();
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }

        /**
         * Names are case-sensitive HashMap keys, so "Accept" and "accept" are kept as two entries,
         * while a repeated exact name replaces the earlier value.
         */
        public Builder header(String name, String value) {
            if (name == null || name.isBlank()) {
                return this;
            }
            if (value == null) {
                return this;
            }
            headers.put(name, value);
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            if (headers == null) {
                return this;
            }
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }
            // putAll copies entries without header's filtering, so blank names or null values can
            // get in; HttpClient.applyHeaders skips them when it sends the request.
            this.headers.putAll(headers);
            return this;
        }
    }
}
