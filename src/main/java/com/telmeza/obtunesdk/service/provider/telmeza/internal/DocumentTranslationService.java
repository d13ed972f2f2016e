/*
 * Uploads a document for translation and hands the translated file to a callback. open checks its
 * arguments and queues translate on a cached thread pool, so the caller returns at once and the
 * callback runs on a pool thread. translate gets the endpoint and a bearer token from the
 * TokenResolver and sends a multipart form through an OkHttp client with its own DNS and timeouts.
 * A non-success status or any thrown error goes to onError; a successful body goes through
 * buildResult, which fills a DocumentResult from the bytes and headers using parseFileName and
 * parseBilledPages. release passes the pool to ExecutorUtils.shutdown.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ai.obdanix.protocol.DocumentResult;
import ai.obdanix.protocol.DocumentTranslation;
import app.bridge.ApiHandler;
import app.logging.TaggedLogger;
import provider.ProviderConfig;
import provider.Releasable;
import sdk.api.ResultObserver;
import sdk.api.SessionOpener;

/**
 * Document translation provider.
 */
public final class DocumentTranslationService implements SessionOpener, Releasable {
    /**
     * Connecting may take ten seconds; reads and writes may each stall up to three minutes (180000
     * ms) before OkHttp fails the call, and that failure then reaches onError.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int IO_TIMEOUT_MS = 180000;

    private final TaggedLogger log = TaggedLogger.forClass(DocumentTranslationService.class);
    private final TokenResolver resolver;
    private final OkHttpClient client;
    private final ExecutorService executor;

    public DocumentTranslationService( ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    /**
     * Every call shares the one OkHttp client and thread pool built here, while the TokenResolver
     * is asked for endpoint and token anew on every request.
     */
    public DocumentTranslationService(
            ProviderConfig config,
           TokenResolver resolver) {
        Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        this.client = new OkHttpClient.Builder()
                .dns(new ApiHandler(26))
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(IO_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(IO_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        this.executor = Executors.newCachedThreadPool(new NamedThreadFactory(2));
    }

    @Override
    public void open(DocumentTranslation request,  ResultObserver callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        // Only null is checked here; a null target language or mode fails later on the pool
        // thread, and that error is passed to onError.
        executor.execute(() -> translate(request, callback));
    }

    @Override
    public void release() {
        ExecutorUtils.shutdown(executor);
    }

    private void translate(DocumentTranslation request, ResultObserver callback) {
        try {
            // A blank endpoint ends the call with an error before any token lookup or upload.
            String url = resolver.endpointFor(ApiService.TRANSLATE_DOCUMENT);
            if (TokenResolver.isBlank(url)) {
                callback.onError(new IllegalStateException("Norvel document translate url unavailable"));
                return;
            }
            // If no token is set for document translation the general translate token is tried; if
            // that is also blank the request goes out with no Authorization header.
            String token = resolver.resolveToken(ApiService.TRANSLATE_DOCUMENT);
            if (TokenResolver.isBlank(token)) {
                token = resolver.resolveToken(ApiService.TRANSLATE);
            }

            byte[] payload = request.getDocumentData();
            // Target language and mode are always sent; allow_fallback is filled from
            // isPreserveFormatting as the text true or false.
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("target_language", request.getTargetLanguage().getTag())
                    .addFormDataPart("allow_fallback", request.isPreserveFormatting() ? "true" : "false")
                    .addFormDataPart("mode", request.getMode().getValue());
            if (request.getSourceLanguage() != null) {
                body.addFormDataPart("source_language", request.getSourceLanguage().getTag());
            }
            // A blank output file name is left out; otherwise it is sent trimmed in the category
            // field.
            if (!TokenResolver.isBlank(request.getOutputFileName())) {
                body.addFormDataPart("category", request.getOutputFileName().trim());
            }
            body.addFormDataPart(
                    "document",
                    request.getFileName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), payload)
            );

            // The glossary part is added only when both its bytes and a non-blank file name are
            // present; either one alone is ignored.
            if (request.getGlossaryData() != null && !TokenResolver.isBlank(request.getGlossaryFileName())) {
                body.addFormDataPart(
                        "glossary",
                        request.getGlossaryFileName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), request.getGlossaryData())
                );
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(body.build());
            if (!TokenResolver.isBlank(token)) {
                requestBuilder.header("Authorization", "Bearer " + token.trim());
            }
            log.debug("Norvel document translate upload file=" + request.getFileName()
                    + " bytes=" + payload.length + " mode=" + request.getMode().getValue());
            try (Response response = client.newCall(requestBuilder.build()).execute()) {
                // The whole body is read into memory before the status check so an error reply's
                // text can be quoted; try-with-resources closes the response on every path.
                byte[] responseBody = response.body() != null ? response.body().bytes() : new byte[0];
                if (!response.isSuccessful()) {
                    String bodyText = new String(responseBody, StandardCharsets.UTF_8);
                    // At most 200 characters of the error body go into the message, e.g. a 413
                    // with a long page gives "Document translation failed: 413 " followed by its
                    // first 200 characters.
                    callback.onError(new IllegalStateException(
                            "Document translation failed: " + response.code() + " " + truncate(bodyText, 200)
                    ));
                    return;
                }
                callback.onResponse(buildResult(request, response.headers(), responseBody));
            }
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * An empty success body is treated as an error. Header names are lower-cased into a plain map,
     * so names differing only by case share one entry holding one value from Headers.get. The file
     * name comes from Content-Disposition, falling back to the request's own file name.
     */
    private DocumentResult buildResult(DocumentTranslation request, Headers headers, byte[] responseBody) {
        if (responseBody == null || responseBody.length == 0) {
            throw new IllegalStateException("Document translation response body is empty");
        }
        HashMap<String, String> responseHeaders = new HashMap<String, String>();
        for (String headerName : headers.names()) {
            responseHeaders.put(headerName.toLowerCase(), headers.get(headerName));
        }
        return new DocumentResult(
                responseBody,
                firstNonBlank(parseFileName(headers.get("Content-Disposition")), request.getFileName()),
                headers.get("Content-Type"),
                headers.get("X-Provider"),
                headers.get("X-Source-Language"),
                headers.get("X-Target-Language"),
                parseBilledPages(headers.get("X-Billed-Pages")),
                headers.get("X-Billed-Unit"),
                headers.get("X-Request-Id"),
                headers.get("X-Jti"),
                responseHeaders
        );
    }

    /**
     * The filename*= form is tried before plain filename=. For attachment;
     * filename*=UTF-8''my%20file.pdf the value splits on its two single quotes into three parts
     * and the third is decoded to my file.pdf (a plus sign would also become a space). If decoding
     * fails or gives blank, filename= is tried; with neither the result is null.
     */
    private String parseFileName(String contentDisposition) {
        if (TokenResolver.isBlank(contentDisposition)) {
            return null;
        }
        String lower = contentDisposition.toLowerCase();
        int index = lower.indexOf("filename*=");
        if (index >= 0) {
            String encoded = contentDisposition.substring(index + "filename*=".length()).split(";", 2)[0].trim();
            encoded = stripQuotes(encoded);
            String[] parts = encoded.split("'", 3);
            String raw = parts.length == 3 ? parts[2] : encoded;
            try {
                String decoded = URLDecoder.decode(raw, StandardCharsets.UTF_8.name());
                if (!TokenResolver.isBlank(decoded)) {
                    return decoded.trim();
                }
            } catch (Exception ignored) {
            }
        }
        index = lower.indexOf("filename=");
        if (index >= 0) {
            String raw = contentDisposition.substring(index + "filename=".length()).split(";", 2)[0].trim();
            raw = stripQuotes(raw);
            return TokenResolver.isBlank(raw) ? null : raw.trim();
        }
        return null;
    }

    /**
     * Gives null for a missing, blank or non-integer header, e.g. " 3 " gives 3 while "2.5" gives
     * null.
     */
    private Integer parseBilledPages(String value) {
        if (TokenResolver.isBlank(value)) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes one pair of surrounding double quotes after trimming; a lone quote or a
     * one-character value is left as is.
     */
    private String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Returns the first argument that is not blank, trimmed, or null when both are blank.
     */
    private static String firstNonBlank(String first, String second) {
        if (!TokenResolver.isBlank(first)) {
            return first.trim();
        }
        if (!TokenResolver.isBlank(second)) {
            return second.trim();
        }
        return null;
    }
}
