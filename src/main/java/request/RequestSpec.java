package request;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One request being configured: its URL, headers, body builders, the client that runs it and the
 * converter of its response.
 */
public final class RequestSpec {
    public HttpUrl.Builder urlBuilder;
    public Object converter;
    public Request.Builder requestBuilder;
    public OkHttpClient client;
    public MultipartBody.Builder multipartBuilder;
    public FormBody.Builder formBuilder;
    public RequestBodyKind bodyKind;
    public int timeoutSeconds;
}
