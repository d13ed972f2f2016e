/*
 * Uploads the audio in a transcription request as a multipart form POST and reports the parsed
 * result, or an error, to a ResponseObserver. open checks its arguments and hands the work to a
 * cached thread pool, so the HTTP call and the parsing run on a pool thread rather than the
 * caller's. The worker gets the endpoint and bearer token from a TokenResolver, builds the form,
 * runs the call, and parses the JSON body by checking the "result" object, then the "data" object,
 * then the root. release shuts down both the pool and the HTTP client that every call shares.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import http.DnsResolution;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.api.ResponseObserver;
import sdk.api.StreamOpener;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptionRequest;
import ai.obdanix.protocol.TranscriptionResult;
import ai.obdanix.protocol.TranscriptionResult.TranscriptionSegment;
import provider.ProviderConfig;
import provider.Releasable;

public final class AudioTranscribeProvider implements StreamOpener, Releasable {
    /**
     * The connect timeout is 10 seconds; OkHttp applies the 180-second read and write timeouts to
     * each read or write, not to the whole upload.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int IO_TIMEOUT_MS = 180_000;

    private final TaggedLogger log = TaggedLogger.forClass(AudioTranscribeProvider.class);
    private final TokenResolver resolver;
    private final OkHttpClient httpClient;
    private final ExecutorService executor;

    /**
     * Builds a TokenResolver from the same config, so endpoint and token lookup follow that
     * config.
     */
    public AudioTranscribeProvider(ProviderConfig config) {
        this(config, new TokenResolver(config));
    }

    public AudioTranscribeProvider(ProviderConfig config, TokenResolver resolver) {
        // Config is only null-checked here; after this check only the resolver and the fixed
        // timeouts affect requests.
        Objects.requireNonNull(config, "config cannot be null");
        this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        // Host lookups go through DnsResolution::resolve instead of OkHttp's default DNS.
        this.httpClient = new OkHttpClient.Builder()
                .dns(DnsResolution::resolve)
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(IO_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(IO_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        // Kind 0 falls into the default branch of NamedThreadFactory, giving daemon threads with
        // the transcribe prefix; a cached pool starts a new thread when none is idle, so
        // concurrent requests do not wait for each other.
        this.executor = Executors.newCachedThreadPool(new NamedThreadFactory(0));
    }

    @Override
    public void open(TranscriptionRequest request, ResponseObserver callback) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        // Returns at once; the outcome arrives only through the callback, on a pool thread.
        executor.execute(() -> runTranscribe(this, request, callback));
    }

    public static void runTranscribe(AudioTranscribeProvider p, TranscriptionRequest r, ResponseObserver cb) {
        p.doTranscribe(r, cb);
    }

    private void doTranscribe(TranscriptionRequest request, ResponseObserver callback) {
        transcribeAudio(request, callback);
    }

    private void transcribeAudio(TranscriptionRequest request, ResponseObserver callback) {
        try {
            String url = resolver.endpointFor(ApiService.TRANSCRIBE_AUDIO);
            // A blank endpoint is reported through onError without any network call.
            if (TokenResolver.isBlank(url)) {
                callback.onError(new IllegalStateException("Acme transcribe audio url unavailable"));
                return;
            }
            // A blank token is allowed; the Authorization header is then left out.
            String token = resolver.resolveToken(ApiService.TRANSCRIBE_AUDIO);
            // getLanguage and getAudioFormat must not be null; a null here throws, and the outer
            // catch sends it to onError. Diarization is always sent as the literal "true" or
            // "false".
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("language", request.getLanguage().getTag())
                    .addFormDataPart("audio_format", request.getAudioFormat().getFormatName())
                    .addFormDataPart("diarization", request.isDiarizationEnabled() ? "true" : "false");
            // Alternative languages are sent comma-joined, e.g. tags en and fr give "en,fr"; the
            // field is left out when no tag is usable.
            String alternatives = joinLanguages(request.getAlternativeLanguages());
            if (!TokenResolver.isBlank(alternatives)) body.addFormDataPart("languages", alternatives);
            if (request.getReferenceLanguage() != null) body.addFormDataPart("target_language", request.getReferenceLanguage().getTag());
            // Zero or a negative count leaves max_speakers out of the form.
            if (request.getMaxSpeakers() > 0) body.addFormDataPart("max_speakers", String.valueOf(request.getMaxSpeakers()));
            byte[] bytes = request.getAudioData();
            // The whole audio array is held in memory and sent as one octet-stream part under the
            // request's file name.
            RequestBody audioBody = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
            body.addFormDataPart("audio", request.getFileName(), audioBody);
            Request.Builder http = new Request.Builder().url(url).post(body.build());
            if (!TokenResolver.isBlank(token)) http.header("Authorization", "Bearer " + token.trim());
            // Only the file name, size and format are logged, not the token.
            log.debug("Acme transcribe upload file=" + request.getFileName() + " bytes=" + bytes.length + " format=" + request.getAudioFormat().getFormatName());
            try (Response response = httpClient.newCall(http.build()).execute()) {
                // The body is read in full before the status is checked, so the error message can
                // include it; a missing body is treated as "".
                String responseBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    // The message holds the status code and at most the first 200 characters of
                    // the body, plus "..." if cut.
                    callback.onError(new IllegalStateException("Audio transcription failed: " + response.code() + " " + truncate(responseBody, 200)));
                    return;
                }
                // An exception thrown by onResponse itself is also caught below and passed to
                // onError, so the callback can see both.
                callback.onResponse(parseResponse(responseBody));
            }
        } catch (Throwable e) { callback.onError(e); }
    }

    /**
     * A blank body throws IOException, which the caller reports through onError. Malformed JSON or
     * any other parse exception is only logged; it returns a result with null text fields, no
     * segments and the raw body, and that result goes to onResponse.
     */
    private TranscriptionResult parseResponse(String responseBody) throws IOException {
        if (TokenResolver.isBlank(responseBody)) throw new IOException("Audio transcription response body is empty");
        try {
            JSONObject root = new JSONObject(responseBody);
            JSONObject result = root.optJSONObject("result");
            JSONObject data = root.optJSONObject("data");
            // Segments come from the first of result, data and root that yields any. When no
            // transcript field is found, their texts are joined, e.g. subtitles "Hi" and "there"
            // give "Hi there".
            List<TranscriptionSegment> translationSegments = firstNonEmptySegments(parseSegments(result), parseSegments(data), parseSegments(root));
            String transcript = firstNonBlank(parseTranscript(result), parseTranscript(data), parseTranscript(root), joinTexts(translationSegments));
            String translatedText = firstNonBlank(
                    parseTranslation(result), parseTranslation(data), parseTranslation(root));
            // All keys are tried within one object before the next object is checked, so
            // result.locale wins over data.detected_language.
            String detectedLanguage = firstNonBlank(
                    firstNonBlankField(result, "detected_language", "language", "source_language", "locale"),
                    firstNonBlankField(data, "detected_language", "language", "source_language", "locale"),
                    firstNonBlankField(root, "detected_language", "language", "source_language", "locale"));
            String targetLanguage = firstNonBlank(
                    firstNonBlankField(result, "target_language", "translation_language"),
                    firstNonBlankField(data, "target_language", "translation_language"),
                    firstNonBlankField(root, "target_language", "translation_language"));
            return new TranscriptionResult(
                    transcript, translatedText, detectedLanguage, targetLanguage, translationSegments, responseBody);
        } catch (Exception e) {
            log.warn("Audio transcription parse failed: " + e.getMessage());
            return new TranscriptionResult(null, null, null, null, Collections.emptyList(), responseBody);
        }
    }

    /**
     * Phrases are read only when the subtitles array yields no row with text.
     */
    private List<TranscriptionSegment> parseSegments(JSONObject obj) {
        if (obj == null) return Collections.emptyList();
        List<TranscriptionSegment> subtitles = parseSubtitles(obj.optJSONArray("subtitles"));
        if (!subtitles.isEmpty()) return subtitles;
        return parsePhrases(obj.optJSONArray("phrases"));
    }

    /**
     * The direct text fields win; the "segments" array is joined only when all of them are blank.
     */
    private String parseTranscript(JSONObject obj) {
        if (obj == null) return null;
        String direct = firstNonBlankField(obj, "text", "transcript", "transcription");
        if (!TokenResolver.isBlank(direct)) return direct;
        return joinSegmentTexts(obj.optJSONArray("segments"));
    }

    /**
     * The plain translation fields are checked first, then "translated_segments", then
     * "translation_segments".
     */
    private String parseTranslation(JSONObject obj) {
        if (obj == null) return null;
        return firstNonBlank(
                firstNonBlankField(obj, "translated_text", "translation", "target_text", "translatedText"),
                joinSegmentTexts(obj.optJSONArray("translated_segments")),
                joinSegmentTexts(obj.optJSONArray("translation_segments")));
    }

    /**
     * A row may be an object with a "text" field or a bare value; JSON nulls and blank texts are
     * skipped, and the rest are trimmed and joined with single spaces.
     */
    private String joinSegmentTexts(JSONArray segments) {
        if (segments == null || segments.length() == 0) return null;
        StringBuilder parts = new StringBuilder();
        for (int i = 0; i < segments.length(); i++) {
            Object row = segments.opt(i);
            String text = null;
            if (row instanceof JSONObject) text = ((JSONObject) row).optString("text", null);
            else if (row != null && row != JSONObject.NULL) text = String.valueOf(row);
            if (TokenResolver.isBlank(text)) continue;
            if (parts.length() > 0) parts.append(' ');
            parts.append(text.trim());
        }
        return parts.length() == 0 ? null : parts.toString();
    }

    private String joinTexts(List<TranscriptionSegment> segments) {
        if (segments == null || segments.isEmpty()) return null;
        StringBuilder parts = new StringBuilder();
        for (TranscriptionSegment segment : segments) {
            if (segment == null || TokenResolver.isBlank(segment.getText())) continue;
            if (parts.length() > 0) parts.append(' ');
            parts.append(segment.getText().trim());
        }
        return parts.length() == 0 ? null : parts.toString();
    }

    /**
     * The first key with a non-blank value wins, and that value is returned trimmed.
     */
    private String firstNonBlankField(JSONObject obj, String... keys) {
        if (obj == null || keys == null) return null;
        for (String key : keys) {
            if (key == null) continue;
            String value = obj.optString(key, null);
            if (!TokenResolver.isBlank(value)) return value.trim();
        }
        return null;
    }

    private String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) if (!TokenResolver.isBlank(value)) return value.trim();
        return null;
    }

    /**
     * Returns an empty list rather than null, so callers can always iterate.
     */
    private List<TranscriptionSegment> firstNonEmptySegments(List<TranscriptionSegment> first,
                                                             List<TranscriptionSegment> second,
                                                             List<TranscriptionSegment> third) {
        if (first != null && !first.isEmpty()) return first;
        if (second != null && !second.isEmpty()) return second;
        if (third != null && !third.isEmpty()) return third;
        return Collections.emptyList();
    }

    private String joinLanguages(List<LanguageCode> languages) {
        if (languages == null || languages.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        for (LanguageCode language : languages) {
            if (language == null || TokenResolver.isBlank(language.getTag())) continue;
            if (out.length() > 0) out.append(",");
            out.append(language.getTag().trim());
        }
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * The index falls back to the row's 1-based position, counting skipped rows, and is kept at 1
     * or more. Start is kept at 0 or more, and end at no less than start+1: start_ms 500 with
     * end_ms 200 gives end 501.
     */
    private List<TranscriptionSegment> parseSubtitles(JSONArray array) {
        if (array == null || array.length() == 0) return Collections.emptyList();
        ArrayList<TranscriptionSegment> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object row = array.opt(i);
            if (!(row instanceof JSONObject)) continue;
            JSONObject item = (JSONObject) row;
            String text = trimToNull(item.optString("text", null));
            if (TokenResolver.isBlank(text)) continue;
            int index = Math.max(1, optInt(item.opt("index"), i + 1));
            int startMs = Math.max(0, optInt(item.opt("start_ms"), 0));
            int endMs = Math.max(startMs + 1, optInt(item.opt("end_ms"), startMs + 1));
            out.add(new TranscriptionSegment(index, startMs, endMs, trimToNull(item.optString("speaker", null)), text));
        }
        return out;
    }

    /**
     * Phrases are numbered by array position, including skipped rows. The end is offset plus
     * duration, with duration at least 1: offset_ms 1000 and no duration gives 1000 to 1001.
     */
    private List<TranscriptionSegment> parsePhrases(JSONArray array) {
        if (array == null || array.length() == 0) return Collections.emptyList();
        ArrayList<TranscriptionSegment> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object row = array.opt(i);
            if (!(row instanceof JSONObject)) continue;
            JSONObject item = (JSONObject) row;
            String text = trimToNull(item.optString("text", null));
            if (TokenResolver.isBlank(text)) continue;
            int startMs = Math.max(0, optInt(item.opt("offset_ms"), 0));
            int durationMs = Math.max(1, optInt(item.opt("duration_ms"), 1));
            out.add(new TranscriptionSegment(
                    i + 1, startMs, startMs + durationMs, trimToNull(item.optString("speaker", null)), text));
        }
        return out;
    }

    /**
     * Numbers are cut to int (12.9 gives 12) and numeric strings are trimmed and parsed (" 42 "
     * gives 42); anything else gives the fallback.
     */
    private int optInt(Object value, int fallback) {
        if (value == null || value == JSONObject.NULL) return fallback;
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    private String trimToNull(String value) {
        if (value == null) return null;
        String out = value.trim();
        return out.isEmpty() ? null : out;
    }

    /**
     * The result can be up to max+3 characters long, because "..." is added after the cut.
     */
    private String truncate(String value, int max) {
        if (value == null) return "";
        if (value.length() <= max) return value;
        return value.substring(0, max) + "...";
    }

    @Override
    public void release() {
        // The pool is shut down before the HTTP client.
        ExecutorUtils.shutdown(executor);
        ExecutorUtils.shutdown(httpClient);
    }
}
