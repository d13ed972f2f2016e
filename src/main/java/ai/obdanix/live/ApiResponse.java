/*
 * Holds an HTTP status, header map and body text as one immutable value, built directly or from an
 * HttpResponse, and parses the body on demand into a JSON array or object. Null inputs are
 * replaced at construction, so the getters never return a null body or header map. A missing
 * response becomes status -1 with empty headers and body. Each parse call reparses the stored body
 * and turns any failure into IllegalStateException.
 */
package ai.obdanix.live;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ApiResponse {
  private final int statusCode;
  private final Map<String, List<String>> headers;
  private final String body;

  public ApiResponse(int statusCode, Map<String, List<String>> headers, String body) {
    this.statusCode = statusCode;
    this.headers = headers == null ? Collections.emptyMap() : headers;
    this.body = body == null ? "" : body;
  }

  public static ApiResponse fromHttpResponse(HttpResponse response) {
    // Each argument tests response separately, so a null response yields -1, an empty map and "".
    // A null header map or body from a real response is still replaced by the constructor.
    return new ApiResponse(
      response == null ? -1 : response.getStatusCode(),
      response == null ? Collections.emptyMap() : response.getHeaders(),
      response == null ? "" : response.string());
  }

  public JSONArray getBodyAsJsonArray() {
    try {
      // Reads one JSON value from the start of the body; an empty or malformed body raises
      // JSONException, which the catch below wraps.
      Object value = new JSONTokener(this.body).nextValue();
      if (value instanceof JSONArray) {
        return (JSONArray) value;
      }
      // Valid JSON of another kind, such as an object or a number, lands here; this exception is
      // not a JSONException, so it passes the catch unchanged.
      throw new IllegalStateException("response body is not a JSON array");
    } catch (JSONException e) {
      throw new IllegalStateException("response body is not valid JSON", e);
    }
  }

  public JSONObject getBodyAsJsonObject() {
    try {
      Object value = new JSONTokener(this.body).nextValue();
      if (value instanceof JSONObject) {
        return (JSONObject) value;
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

  // True when the body holds at least one code point that is not Character.isWhitespace.
  public boolean isNotBlank() {
    int i = 0;
    while (i < body.length()) {
      int codePoint = body.codePointAt(i);
      if (!Character.isWhitespace(codePoint)) {
        return true;
      }
      // Steps by Character.charCount so a surrogate pair, such as an emoji stored as two chars, is
      // tested as one code point.
      i += Character.charCount(codePoint);
    }
    return false;
  }
}
