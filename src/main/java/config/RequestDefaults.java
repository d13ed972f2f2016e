package config;

import okhttp3.OkHttpClient;

/**
 * Process-wide defaults a new request starts from: the base URL that relative paths are joined to,
 * the client that runs it and the converter of its response.
 */
public final class RequestDefaults {
    public static String baseUrl = "";
    public static OkHttpClient client = new OkHttpClient();
    public static Object converter;

    private RequestDefaults() {}
}
