/*
 * Parses method-channel arguments into a speech-synthesis request, starts it through the SDK and
 * maps each request to a cache file. startSynthesis validates through buildRequestOrReply and
 * bumps requestCounter. It hands that number, this cache and the parsed request to a TtsCallback
 * before calling the SDK, then posts a synthesisStarted event and replies. Cache files are named
 * by a SHA-256 hash of a key built from the parsed parameters, inside a directory chosen by the
 * optional cache scope. stop bumps the same counter, stops output for any current request id,
 * resets the far timeline and replies.
 */
package app.speech;

import app.bridge.ProbeFunction;
import app.endpoint.ObtuneSdk;
import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.SpeechSynthesisRequest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TtsCache {
    public final File cacheDir;
    public final EventDispatcher logger;
    public final Handler mainHandler;
    public final NativeHostAudio synthesizer;

    public TtsCache(Context context, EventDispatcher logger, ObtuneAudioController channel, NativeHostAudio synthesizer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.logger = logger;
        this.channel = channel;
        this.synthesizer = synthesizer;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Both directories are only computed here and are created by saveAudio on first write.
        // Android may clear getCacheDir under storage pressure, while getFilesDir persists.
        this.cacheDir = new File(context.getCacheDir(), "language_module_tts_cache");
        this.filesDir = new File(context.getFilesDir(), "language_module_tts_cache");
    }

    public boolean active;
    public boolean outputActive;
    public final ObtuneAudioController channel;
    public final File filesDir;
    public String currentRequestId;
    /**
     * Both startSynthesis and stop increase it, so a number captured for an earlier request no
     * longer equals the current value once either runs.
     */
    public int requestCounter;

    public final void startSynthesis(ObtuneSdk sdk, Map<?, ?> parameters, io.flutter.plugin.common.MethodChannel.Result result) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sdk, "sdk");
        SynthesisRequest synthesisParams = TtsCache.buildRequestOrReply(parameters, result);
        // A null means an error reply was already sent, so returning avoids a second reply and
        // leaves the counter unchanged.
        if (synthesisParams == null) return;
        // Incremented only after validation, so rejected calls do not advance it.
        int called = ++requestCounter;
        active = false;
        try {
            SpeechSynthesisRequest request = synthesisParams.request;
            TtsCallback callback = new TtsCallback(0);
            callback.requestId = called;
            callback.cache = this;
            callback.entry = synthesisParams;
            sdk.synthesize(request, callback);
            EventDispatcher dispatcher = logger;
            // Posted only after synthesize returns without throwing; with no arguments given it
            // carries 16000 and 1.
            dispatcher.postEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("sampleRateHz", synthesisParams.sampleRateHz), new kotlin.Pair("channelCount", synthesisParams.channelCount)}), "tts", "synthesisStarted");
            result.success(null);
        } catch (Throwable e) {
            String message = e.getMessage();
            ErrorReporter.replyError(e, result, "OBTUNE_TTS_FAILED", message != null ? message : "\u8bed\u97F3\u5408\u6210\u542F\u52A8\u5931\u8D25");
        }
    }

    /**
     * Returns the number of bytes written, or 0 for empty data without creating any file or
     * directory. Saving the same request again overwrites the earlier file.
     */
    public final long saveAudio(SynthesisRequest params, byte[] data) throws IOException {
        if (data.length == 0) return 0L;
        File finalFile = getPcmFile(params);
        File tempFile = new File(finalFile.getParentFile(), kotlin.jvm.internal.Intrinsics.stringPlus(finalFile.getName(), ".tmp"));
        finalFile.getParentFile().mkdirs();
        kotlin.io.FilesKt.writeBytes(tempFile, data);
        // The old file is removed first because File.renameTo's behaviour with an existing target
        // is platform-dependent.
        if (finalFile.exists()) finalFile.delete();
        // If the rename fails, the temp contents are copied to the final path and the temp file is
        // removed, so the data ends at the same path either way.
        if (!tempFile.renameTo(finalFile)) {
            kotlin.io.FilesKt.writeBytes(finalFile, kotlin.io.FilesKt.readBytes(tempFile));
            tempFile.delete();
        }
        return data.length;
    }

    /**
     * Bumping the counter first moves it past any running request; the label sent to the channel
     * is "stop:tts".
     */
    public final void stop(io.flutter.plugin.common.MethodChannel.Result result) {
        requestCounter++;
        active = false;
        if (currentRequestId != null) {
            synthesizer.stopOutput(currentRequestId);
        }
        currentRequestId = null;
        channel.resetFarTimeline("stop:".concat("tts"));
        logger.postEvent(kotlin.collections.MapsKt.emptyMap(), "tts", "stopped");
        result.success(null);
    }

    /**
     * Concatenates chunk data in SortComparator(2) order, sorting a copy and leaving the
     * sequence's list untouched; no chunks give an empty array.
     */
    public static final byte[] toBytes(TtsCache cache, AudioSequence sequence) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        List<AudioChunk2> chunks = sequence.getChunks();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(chunks, "getChunks(...)");
        Iterator iterator = kotlin.collections.CollectionsKt.sortedWith(chunks, new SortComparator(2)).iterator();
        while (iterator.hasNext()) {
            stream.write(((AudioChunk2) iterator.next()).getData());
        }
        byte[] array = stream.toByteArray();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(array, "toByteArray(...)");
        return array;
    }

    /**
     * Non-numbers, missing keys and values that truncate to zero or below all fall back to the
     * default. For example, 22050.7 gives 22050, while 0.5 and a Long of 4294967296 both become 0
     * under intValue and yield the default.
     */
    public static int getPositiveInt(int defaultValue, Map<?, ?> parameters, String key) {
        Object value = parameters.get(key);
        Number number = value instanceof Number ? (Number) value : null;
        Integer intValue = number != null ? number.intValue() : null;
        if (intValue == null || intValue <= 0) return defaultValue;
        return intValue;
    }

    /**
     * " en-US " yields "en-US", while a blank, missing or non-string value yields the default.
     */
    public static String getStringOrDefault(Map<?, ?> parameters, String key, String defaultValue) {
        Object value = parameters.get(key);
        String strValue = value instanceof String ? (String) value : null;
        String trimmed = strValue != null ? kotlin.text.StringsKt.trim((CharSequence) strValue).toString() : null;
        if (trimmed != null) {
            if (kotlin.text.StringsKt.isBlank(trimmed)) return defaultValue;
            return trimmed;
        }
        return defaultValue;
    }

    public static String getOptionalString(String key, Map<?, ?> parameters) {
        Object value = parameters.get(key);
        String strValue = value instanceof String ? (String) value : null;
        String trimmed = strValue != null ? kotlin.text.StringsKt.trim((CharSequence) strValue).toString() : null;
        if (trimmed != null) {
            if (!kotlin.text.StringsKt.isBlank(trimmed)) return trimmed;
            return null;
        }
        return null;
    }

    /**
     * Only IllegalArgumentException becomes an OBTUNE_INVALID_ARGUMENTS reply; any other parsing
     * exception propagates to the caller.
     */
    public static SynthesisRequest buildRequestOrReply(Map params, io.flutter.plugin.common.MethodChannel.Result result) {
        try {
            return TtsCache.buildRequest(params);
        } catch (IllegalArgumentException e) {
            result.error("OBTUNE_INVALID_ARGUMENTS", e.getMessage(), null);
            return null;
        }
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and joins the 32 digest bytes, each rendered by
     * ProbeFunction(5), with no separator and no truncation. Failures are rethrown unchanged.
     */
    public static String hashKey(String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] bytes = key.getBytes(kotlin.text.Charsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] digest = sha.digest(bytes);
            kotlin.jvm.internal.Intrinsics.checkNotNull(digest);
            return kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", new ProbeFunction(5));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static SynthesisRequest buildRequest(Map map) {
        Object value = map.get("text");
        String strValue = value instanceof String ? (String) value : null;
        String rawText = strValue != null ? kotlin.text.StringsKt.trim((CharSequence) strValue).toString() : null;
        String text = rawText != null ? rawText : "";
        if (kotlin.text.StringsKt.isBlank(text)) {
            throw new IllegalArgumentException("text \u4E0D\u80FD\u4E3A\u7A7A");
        }
        int sampleRate = getPositiveInt(16000, map, "sampleRateHz");
        int channels = getPositiveInt(1, map, "channelCount");
        String language = getStringOrDefault(map, "language", "zh-CN");
        // Speed and pitch accept any number, zero and negatives included, and default to 1.
        Object speedObj = map.get("speed");
        Number speedNum = speedObj instanceof Number ? (Number) speedObj : null;
        Float speedVal = speedNum != null ? Float.valueOf(speedNum.floatValue()) : 1;
        float speed = speedVal != null ? speedVal.floatValue() : 1;
        Object pitchObj = map.get("pitch");
        Number pitchNum = pitchObj instanceof Number ? (Number) pitchObj : null;
        Float pitchVal = pitchNum != null ? Float.valueOf(pitchNum.floatValue()) : 1;
        float pitch = pitchVal != null ? pitchVal.floatValue() : 1;
        String model = getOptionalString("model", map);
        String voice = getStringOrDefault(map, "voice", "auto");
        String voiceId = getOptionalString("voiceId", map);
        String ttsSpeaker = getOptionalString("ttsSpeaker", map);
        String cacheScope = getOptionalString("cacheScope", map);
        SpeechSynthesisRequest request = new SpeechSynthesisRequest(text, new LanguageCode(language), speed, pitch, new AudioSpec(sampleRate, channels, AudioFormat2.PCM_16BIT), model, voice, voiceId, ttsSpeaker, "speech_synthesis");
        // Parts are joined with U+001F. Text "hi" with all defaults gives hi, zh-CN, 1.0, 1.0,
        // 16000, 1, empty model, auto, empty voiceId and empty ttsSpeaker. An integer speed of 1
        // and a float 1.0 both print as "1.0" and so share a key.
        List keyParts = kotlin.collections.CollectionsKt.mutableListOf(new String[]{text, language, String.valueOf(speed), String.valueOf(pitch), String.valueOf(sampleRate), String.valueOf(channels), model != null ? model : "", voice, voiceId != null ? voiceId : "", ttsSpeaker != null ? ttsSpeaker : ""});
        if (cacheScope != null) {
            if (!kotlin.text.StringsKt.isBlank(cacheScope)) keyParts.add(cacheScope);
        }
        String key = kotlin.collections.CollectionsKt.joinToString(keyParts, "\u001F", "", "", -1, "...", null);
        // Only scopes starting with "voice-preview-" (case-sensitive) count as previews, which
        // getCacheDirFor places under filesDir instead of cacheDir.
        boolean isPreview = cacheScope != null && kotlin.text.StringsKt.startsWith(cacheScope, "voice-preview-", false);
        return new SynthesisRequest(request, sampleRate, channels, key, cacheScope, isPreview);
    }

    public final File getPcmFile(SynthesisRequest request) {
        // The PCM and MP3 files for one request share the directory and hash and differ only in
        // extension.
        return new File(getCacheDirFor(request), kotlin.jvm.internal.Intrinsics.stringPlus(hashKey(request.key), ".pcm"));
    }

    public final File getMp3File(SynthesisRequest request) {
        return new File(getCacheDirFor(request), kotlin.jvm.internal.Intrinsics.stringPlus(hashKey(request.key), ".mp3"));
    }

    public final File getCacheDirFor(SynthesisRequest request) {
        File baseDir = request.preview ? filesDir : cacheDir;
        String cacheScope = request.cacheScope;
        if (cacheScope == null) return baseDir;
        // Anything other than letters, digits, '-' and '_' becomes '_' in the directory name
        ArrayList<Character> characters = new ArrayList<>(cacheScope.length());
        // Character.isLetterOrDigit also keeps non-ASCII letters. Scopes "a/b" and "a.b" share
        // directory "a_b", but their keys hold the raw scope, so their file names still differ.
        for (int i = 0; i < cacheScope.length(); i++) {
            char c = cacheScope.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') {
                c = '_';
            }
            characters.add(c);
        }
        String joined = kotlin.collections.CollectionsKt.joinToString(characters, "", "", "", -1, "...", null);
        return new File(baseDir, joined);
    }

    // Lets a checked exception pass without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the erased cast does nothing and
        // the original exception is thrown as is. The return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
