package app.typing;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Receiver of a POST request being built: the URL (for query parameters), the request builder (for
 * headers) and the JSON body.
 */
public final class PostRequest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public final HttpUrl.Builder url;
    public final Request.Builder request;

    public PostRequest(HttpUrl.Builder url, Request.Builder request) {
        this.url = url;
        this.request = request;
    }

    public final void header(String name, String value) {
        request.header(name, value);
    }

    public final void body(String json) {
        request.post(RequestBody.create(json, JSON));
    }
}
