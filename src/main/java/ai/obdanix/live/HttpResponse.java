/*
 * Holds an HTTP status, headers and body text, built directly or copied from another client's
 * response, and parses the body on demand as a JSON array or object. Null inputs become an empty
 * header map and an empty body, and a null source response yields status -1.
 */
package ai.obdanix.live;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpResponse {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String body;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        // Null headers become an immutable empty map; a supplied map is kept as given.
        this.headers = headers == null ? Collections.emptyMap() : headers;
        this.body = body == null ? "" : body;
    }

    public static HttpResponse fromResponse(http.HttpResponse response) {
        return new HttpResponse(
            response == null ? -1 : response.getStatusCode(),
            response == null ? Collections.emptyMap() : response.getHeaders(),
            response == null ? "" : response.string()
        );
    }

    /**
     * Reads the first JSON value of the body; any other value type, such as an object, becomes an
     * IllegalStateException, and parser errors are wrapped in one too.
     */
    public JSONArray parseJsonArray() {
        try {
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONArray jsonArray) {
                return jsonArray;
            }
            throw new IllegalStateException("response body is not a JSON array");
        } catch (JSONException e) {
            throw new IllegalStateException("response body is not valid JSON", e);
        }
    }

    public JSONObject parseJsonObject() {
        try {
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONObject jsonObject) {
                return jsonObject;
            }
            throw new IllegalStateException("response body is not a JSON object");
        } catch (JSONException e) {
            throw new IllegalStateException("response body is not valid JSON", e);
        }
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The constructor never leaves body null, so this is false only for empty or whitespace-only
     * text.
     */
    public boolean hasBody() {
        return body != null && !body.isBlank();
    }
}
