/*
 * Blocking HTTP client built on HttpURLConnection. send runs execute in a loop and retries only
 * GET requests whose failure NetworkErrors classifies as DNS resolution. execute opens the
 * connection, applies timeouts, headers and body, and collects status, headers and body into an
 * HttpResponse. It throws HttpException for a non-2xx status or any IOException, and the
 * connection is disconnected in every case. Timeouts and proxy are fixed at construction, so one
 * instance can serve many requests.
 */
package http;

import app.logging.TaggedLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// 短暂 DNS 抖动的有限 GET 重试退避（毫秒）：第 1 次 1s、第 2 次 2s。总计最多约 3s。
public final class HttpClient {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Retries after the first attempt, so a GET makes at most three attempts.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Indexed by the number of retries already made; the index is clamped to the last entry if
     * MAX_RETRIES ever exceeds the array length.
     */
    private static final long[] RETRY_BACKOFFS_MS = {1_000L, 2_000L};

    private final TaggedLogger logger = TaggedLogger.forClass(HttpClient.class);
    private final int connectTimeout;
    private final int readTimeout;
    private final Proxy proxy;

    /**
     * 使用默认超时创建客户端（连接 10s，读取 15s）。
     */
    public HttpClient() {
        // A null proxy lets openConnection use the system's default proxy selection, unlike
        // create(), which forces a direct connection.
        this(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, null);
    }

    /**
     * 使用自定义连接和读取超时创建客户端，超时时间为毫秒。
     */
    public HttpClient(int connectTimeout, int readTimeout) {
        this(connectTimeout, readTimeout, null);
    }

    private HttpClient(int connectTimeout, int readTimeout, Proxy proxy) {
        // Zero passes the check; HttpURLConnection treats a zero timeout as no timeout.
        if (connectTimeout < 0 || readTimeout < 0) {
            throw new IllegalArgumentException("Timeouts cannot be negative");
        }
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxy = proxy;
    }

    /**
     * Blank names and null values are skipped; each remaining entry replaces any earlier value set
     * under the same name.
     */
    private static void applyHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()) {
                continue;
            }
            if (entry.getValue() == null) {
                continue;
            }
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    public static HttpClient create() {
        // Proxy.NO_PROXY makes every connection go direct, ignoring any system proxy settings.
        return new HttpClient(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, Proxy.NO_PROXY);
    }

    public static HttpClient create(int connectTimeoutMillis, int readTimeoutMillis) {
        return new HttpClient(connectTimeoutMillis, readTimeoutMillis, Proxy.NO_PROXY);
    }

    private HttpResponse execute(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(request.getUrl());
            connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            connection.setRequestMethod(request.getMethod().name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoInput(true);

            applyHeaders(connection, request.getHeaders());

            writeBody(connection, request.getBody());

            // Asking for the status sends the request, so headers and body must be applied before
            // this line.
            int statusCode = connection.getResponseCode();
            String statusMessage = connection.getResponseMessage();
            Map<String, List<String>> headers = copyHeaders(connection.getHeaderFields());
            // The body is read before the status check so that an HttpException for an error
            // status still carries the server's body in its response.
            byte[] body = readBody(connection);

            HttpResponse response = new HttpResponse(statusCode, statusMessage, headers, body);
            // HttpURLConnection follows same-protocol redirects by default, so a 3xx seen here was
            // not followed and counts as a failure.
            if (statusCode < 200 || statusCode >= 300) {
                throw new HttpException("HTTP request failed with status " + statusCode, statusCode, response);
            }
            logger.debug("HTTP " + statusCode + " " + request.getUrl());
            return response;
        } catch (IOException e) {
            // Network failures carry status -1 and keep the IOException as cause; send inspects
            // that cause chain to spot DNS failures.
            throw new HttpException("Network request failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs on success, on status failures and on IO failures, so no connection stays
                // open.
                connection.disconnect();
            }
        }
    }

    /**
     * getInputStream throws for error statuses such as 404, so the error stream is used instead;
     * when that is null as well, an empty array is returned.
     */
    private static byte[] readBody(HttpURLConnection connection) throws IOException {
        InputStream stream;
        try {
            stream = connection.getInputStream();
        } catch (IOException e) {
            stream = connection.getErrorStream();
        }
        if (stream == null) {
            return new byte[0];
        }
        // Both streams are closed by try-with-resources, even if a read fails partway.
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static Map<String, List<String>> copyHeaders(Map<String, List<String>> headerFields) {
        if (headerFields == null || headerFields.isEmpty()) {
            return Collections.emptyMap();
        }
        // HttpURLConnection exposes the status line with a null key; omit it from exposed headers.
        Map<String, List<String>> copy = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            // Value lists are copied into immutable lists, and a null list becomes an empty one,
            // so callers cannot change the stored headers.
            copy.put(entry.getKey(), entry.getValue() == null ? Collections.emptyList() : List.copyOf(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Returns false when interrupted, after restoring the interrupt flag, so send stops retrying
     * and rethrows instead of swallowing the interrupt.
     */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * A null or empty body sends nothing and leaves output off, so GET and body-less DELETE
     * requests stay without a body.
     */
    private static void writeBody(HttpURLConnection connection, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            return;
        }
        connection.setDoOutput(true);
        // Fixed-length streaming sends Content-Length up front and streams the bytes instead of
        // buffering them in the connection.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }
    }

    /**
     * Example for a GET whose host fails to resolve every time: the first failure sleeps 1000 ms
     * and sets attempt to 1; the second sleeps 2000 ms and sets attempt to 2; the third rethrows,
     * after about 3 s of waiting in all.
     */
    public HttpResponse send(HttpRequest request) {
        Objects.requireNonNull(request, "request cannot be null");
        int attempt = 0;
        while (true) {
            try {
                return execute(request);
            } catch (HttpException e) {
                // POST and DELETE are never retried, and an HTTP status error or any other non-DNS
                // failure is rethrown on the first occurrence.
                if (attempt >= MAX_RETRIES
                        || request.getMethod() != HttpRequest.HttpMethod.GET
                        || !NetworkErrors.isUnknownHostError(e)) {
                    throw e;
                }
                // attempt still holds the count before this retry, so the first retry uses index
                // 0, which is 1000 ms.
                long backoffMillis = RETRY_BACKOFFS_MS[Math.min(attempt, RETRY_BACKOFFS_MS.length - 1)];
                attempt++;
                logger.debug("dns_retry attempt=" + attempt + "/" + MAX_RETRIES
                        + " backoffMs=" + backoffMillis
                        + " url=" + request.getUrl());
                if (!sleep(backoffMillis)) {
                    throw e;
                }
            }
        }
    }

    public HttpResponse get(String url) {
        // Convenience GET with no headers, which goes through the same DNS retry path as send.
        return send(HttpRequest.get(url).build());
    }
}
