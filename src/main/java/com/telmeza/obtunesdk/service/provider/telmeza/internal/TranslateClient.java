/*
 * Sends text translation requests over HTTP and reports the outcome through a VoiceListener. open
 * checks its arguments and queues the work on a cached thread pool. There, performTranslate
 * resolves the endpoint and bearer token, posts a JSON body, parses the reply into a
 * TranslationResult and calls onVoices or onError. postJson picks the OkHttp client with custom
 * DNS or the fallback HttpClient, depending on the request host. release shuts down the OkHttp
 * client and then the pool.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.api.VoiceListener;
import sdk.api.VoiceProvider;
import http.DnsResolution;
import http.HttpClient;
import http.HttpException;
import http.HttpRequest;
import http.HttpResponse;
import app.logging.TaggedLogger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptAlternative;
import ai.obdanix.protocol.Translation;
import ai.obdanix.protocol.TranslationResult;
import provider.ProviderConfig;
import provider.Releasable;

public final class TranslateClient implements VoiceProvider, Releasable {
    private static final float defaultScale = 1.0f;
    private final HttpClient fallback = HttpClient.create();
    /**
     * Resolves hosts through DnsResolution.resolve instead of the default resolver. postJson uses
     * this client only for hosts that pass its check.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder().dns(DnsResolution::resolve).build();
    private final TaggedLogger logger = TaggedLogger.forClass(TranslateClient.class);
    private final TokenResolver resolver;
    private final ExecutorService executor;

    public TranslateClient(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    /**
     * config is only null-checked here and is not stored; the token and the endpoint come from
     * resolver.
     */
    public TranslateClient(ProviderConfig config, TokenResolver resolver) {
        Objects.requireNonNull(config, "config cannot be null");
        Objects.requireNonNull(resolver, "resolver cannot be null");
        this.resolver = resolver;
        executor = Executors.newCachedThreadPool(new NamedThreadFactory(6));
    }

    /**
     * Static entry called by the lambda in open, so it runs on a pool thread.
     */
    public static void runTranslate(TranslateClient client, Translation request, VoiceListener callback) {
        client.translateNow(request, callback);
    }

    private HttpResponse postJson(HttpRequest request) {
        String host;
        try {
            // URI.create throws IllegalArgumentException for a malformed URL; in that case the
            // request goes unchanged to the fallback client.
            URI uri = URI.create(request.getUrl());
            host = uri.getHost();
        } catch (IllegalArgumentException unused) {
            return fallback.send(request);
        }
        // Hosts that fail the check are sent through the default client
        if (!DnsResolution.isTrusted(host)) {
            return fallback.send(request);
        }
        Request.Builder builder = new Request.Builder()
                .url(request.getUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), request.getBody() == null ? new byte[0] : request.getBody()));
        request.getHeaders().forEach((key, value) -> addHeader(builder, key, value));
        // try-with-resources closes the response once its body has been read into memory.
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            byte[] data = response.body() == null ? null : response.body().bytes();
            byte[] body = data == null ? new byte[0] : data;
            HttpResponse result = new HttpResponse(response.code(), response.message(), response.headers().toMultimap(), body);
            // The full HttpResponse is built first so it can travel inside the HttpException.
            // IOExceptions are also turned into HttpException, and both end up in
            // performTranslate's catch.
            if (!response.isSuccessful()) {
                throw new HttpException("HTTP request failed with status " + response.code(), response.code(), result);
            }
            return result;
        } catch (IOException e) {
            throw new HttpException("Network request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Adds nothing when the key is null, empty or all whitespace, or when the value is null. For
     * example, key "  " with value "x" is skipped, and so is key "X-Id" with a null value.
     * header() replaces any earlier value under the same name.
     */
    private static void addHeader(Request.Builder builder, String key, String value) {
        if (key == null) {
            return;
        }
        // Only keys with a non-whitespace character are added
        for (int index = 0; index < key.length(); index += Character.charCount(key.codePointAt(index))) {
            if (!Character.isWhitespace(key.codePointAt(index))) {
                if (value != null) {
                    builder.header(key, value);
                }
                return;
            }
        }
    }

    private void translateNow(Translation request, VoiceListener callback) {
        performTranslate(request, callback);
    }

    /**
     * Accepts fields nested under "translation" or a flat object. Returns null for a blank body, a
     * blank translated_text or any parse error, which performTranslate reports as an empty result.
     * Example: {"translation":{"translated_text":"Hola","target_lang":"es"}} gives target es and
     * one alternative "Hola" with 1.0f, carrying the request's source language.
     */
    private TranslationResult parseTranslation(String body, Translation request) {
        if (TokenResolver.isBlank(body)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject translation = root.optJSONObject("translation");
            JSONObject payload = translation == null ? root : translation;
            String translatedText = payload.optString("translated_text", "");
            if (TokenResolver.isBlank(translatedText)) {
                return null;
            }
            // optString with a null default returns null when the key is absent, which lets
            // resolveLanguage fall back to the request's value.
            String sourceLang = payload.optString("source_lang", null);
            String targetLang = payload.optString("target_lang", null);

            LanguageCode outputLang = resolveLanguage(targetLang, request.getTargetLanguage());
            LanguageCode sourceLanguage = resolveLanguage(sourceLang, request.getSourceLanguage());
            TranscriptAlternative alternative = new TranscriptAlternative(
                    translatedText,
                    1.0f,
                    sourceLanguage
            );
            ArrayList<TranscriptAlternative> alternatives = new ArrayList<>();
            alternatives.add(alternative);
            return new TranslationResult(outputLang, alternatives);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers the reply's tag when it is non-blank and the LanguageCode constructor accepts it.
     * Next comes the request's value, and "und" when both are missing.
     */
    private LanguageCode resolveLanguage(String value, LanguageCode fallback) {
        if (!TokenResolver.isBlank(value)) {
            try {
                return new LanguageCode(value);
            } catch (Exception ignored) {
            }
        }
        return fallback == null ? new LanguageCode("und") : fallback;
    }

    /**
     * Errors go to the callback rather than being thrown. An exception thrown by onVoices is also
     * caught and passed to onError.
     */
    private void performTranslate(Translation request, VoiceListener callback) {
        String url = resolver.endpointFor(ApiService.TRANSLATE);
        if (TokenResolver.isBlank(url)) {
            callback.onError(new IllegalStateException("Acme translate url unavailable"));
            return;
        }
        String token = resolver.resolveToken(ApiService.TRANSLATE);
        try {
            JSONObject payload = new JSONObject();
            payload.put("text", request.getText());
            // A null source language is sent as "auto". A null target language makes getTag throw,
            // and the catch turns that into onError.
            payload.put("source", request.getSourceLanguage() == null ? "auto" : request.getSourceLanguage().getTag());
            payload.put("target", request.getTargetLanguage().getTag());
            HttpRequest.Builder requestBuilder = HttpRequest.post(url)
                    .header("Content-Type", "application/json")
                    .body(payload.toString());
            // With a blank token the request is sent with no Authorization header.
            if (!TokenResolver.isBlank(token)) {
                requestBuilder.header("Authorization", "Bearer " + token);
            }
            HttpResponse response = postJson(requestBuilder.build());
            TranslationResult result = parseTranslation(response.string(), request);
            if (result == null) {
                callback.onError(new IllegalStateException("Acme translate returned empty result"));
                return;
            }
            callback.onVoices(result);
        } catch (Exception exception) {
            logger.warn("Translate failed: " + exception.getMessage());
            callback.onError(exception);
        }
    }

    @Override
    public void open(Translation request, VoiceListener callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        // Returns at once; the translation runs asynchronously on the executor.
        executor.execute(() -> runTranslate(this, request, callback));
    }

    @Override
    public void release() {
        ExecutorUtils.shutdown(httpClient);
        ExecutorUtils.shutdown(executor);
    }
}
