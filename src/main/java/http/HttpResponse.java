/*
 * Immutable HTTP response holding the status code, message, headers and body. The constructor
 * turns a null message into "" and a null body into an empty array. It copies headers through a
 * stream that filters the entries, then maps each entry with FunctionAdapter kinds 0 and 1 into a
 * key and an immutable value list. The body is cloned on the way in and out, and string decodes it
 * with a charset that defaults to UTF-8.
 */
package http;

import app.intent.FilterPredicate;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class HttpResponse {
    private final int statusCode;
    private final String message;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    public HttpResponse(int statusCode, String message, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.message = message == null ? "" : message;
        this.headers = copyHeaders(headers);
        // Cloning means later changes to the caller's array do not alter the response.
        this.body = body == null ? new byte[0] : body.clone();
    }

    public static List getHeaderValues(Map.Entry entry) {
        return copyValues(entry);
    }

    public static boolean hasNonNullKey(Map.Entry entry) {
        return entry.getKey() != null;
    }

    private static List copyValues(Map.Entry entry) {
        // A null value list becomes an empty list; anything else is copied into an immutable list.
        return entry.getValue() == null ? Collections.emptyList() : List.copyOf((Collection) entry.getValue());
    }

    private static Map copyHeaders(Map map) {
        // The result is wrapped as unmodifiable, and an empty or null input gives the shared empty
        // map.
        return (map == null || map.isEmpty()) ? Collections.emptyMap() : Collections.unmodifiableMap((Map) map.entrySet().stream().filter(new FilterPredicate(1)).collect(Collectors.toMap(new FunctionAdapter(0), new FunctionAdapter(1))));
    }

    public byte[] bytes() {
        return body.clone();
    }

    /**
     * Returns response headers exposed by this client. The status line is represented by status code/message, not by a null header key.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String string() {
        // The Content-Type header is not consulted; UTF-8 is used unless the caller gives another
        // charset.
        return string(StandardCharsets.UTF_8);
    }

    public String string(Charset charset) {
        Objects.requireNonNull(charset, "charset cannot be null");
        // Byte sequences that do not fit the charset are replaced with the replacement character
        // rather than raising an error.
        return new String(body, charset);
    }
}
