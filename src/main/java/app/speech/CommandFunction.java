/*
 * Runs one Flutter method call against a ready Obtune SDK instance, with `kind` choosing the
 * operation: start speech synthesis, play cached speech, translate text, pre-cache speech, or
 * start one of three chat or voice sessions. Every branch first reads the call arguments as a map
 * and falls back to an empty map when they are absent or not a map. It then hands off to a session
 * object on `services` or calls the SDK directly. The reply to `callback` comes from here, from
 * the helper it calls, or from a listener passed to the SDK, and failures go out through
 * `ErrorReporter.replyError` with an operation-specific code.
 */
package app.speech;

import app.endpoint.ObtuneSdk;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import ai.obdanix.protocol.LanguageCode;

import java.io.File;
import java.util.Map;

/** One Flutter command handler, run against the Obtune SDK. */
public final class CommandFunction implements Function1 {

  /**
   * Size of each PCM slice written to the output during cached playback.
   */
  private static final int FRAGMENT_BYTE_SIZE = 640;
  private static final String TTS_REQUEST_ID_PREFIX = "tts:";
  private static final String FIXED_OUTPUT_ID_SUFFIX = ":cached-output";

  public final int kind;
  public final VoiceTranslateController2 services;
  public final MethodCall args;
  public final MethodChannel.Result callback;

  public CommandFunction(MethodCall call, VoiceTranslateController2 services, MethodChannel.Result callback, int kind) {
    this.kind = kind;
    this.args = call;
    this.services = services;
    this.callback = callback;
  }

  @Override
  public Object invoke(Object input) {
    switch (kind) {
      case 0: {
        ObtuneSdk sdk = (ObtuneSdk) input;
        Object argumentsValue = args.arguments;
        Map map = argumentsValue instanceof Map ? (Map) argumentsValue : null;
        if (map == null) {
          map = MapsKt.emptyMap();
        }
        services.translationSession.startSynthesis(sdk, map, callback);
        return Unit.INSTANCE;
      }
      // Plays speech that a previous synthesis cached on disk. It prefers raw PCM, falls back to
      // MP3 only when no native output path exists, and otherwise synthesizes again as case 0
      // does.
      case 1: {
    ObtuneSdk sdk = (ObtuneSdk) input;
    Object argumentsValue = args.arguments;
    Map map = argumentsValue instanceof Map ? (Map) argumentsValue : null;
    if (map == null) {
      map = MapsKt.emptyMap();
    }
    TtsCache cache = services.translationSession;
    EventDispatcher logger = cache.logger;
    NativeHostAudio synthesizer = cache.synthesizer;
    // When this returns null the loop breaks at once and this method sends no reply itself.
    SynthesisRequest build = TtsCache.buildRequestOrReply(map, callback);
    // The single-pass do/while lets each successful branch `break` past the shared error reply at
    // the bottom, which is reached only after a catch.
    do {
      if (build == null) {
        break;
      }
      int channelCount = build.channelCount;
      int sampleRateHz = build.sampleRateHz;
      File mp3File = cache.getMp3File(build);
      File pcmFile = cache.getPcmFile(build);
      Throwable failure;
      // PCM is used only when a native output is active or a host bridge exists, and only if the
      // file is non-empty. The counter incremented next marks this playback, so a later call that
      // increments it again stops this one.
      if ((cache.outputActive || NativeHostAudio.hasHostBridge()) && pcmFile.exists() && pcmFile.length() > 0L) {
        // Cached PCM is streamed to the hardware output in fixed-size chunks.
        final int requestId = ++cache.requestCounter;
        cache.active = false;
        try {
          final byte[] pcmBytes = FilesKt.readBytes(pcmFile);
          // The reported `byteLength` is the MP3 size when that file exists, else the PCM size,
          // while `pcmByteLength` is always the bytes actually played.
          final Long byteLength = (mp3File.exists() ? mp3File : pcmFile).length();
          final Pair byteLengthEntry = new Pair("byteLength", byteLength);
          final Pair pcmByteLengthEntry = new Pair("pcmByteLength", pcmBytes.length);
          final Pair routeEntry = new Pair("route", "hardware");
          logger.postEvent(MapsKt.mapOf(byteLengthEntry, pcmByteLengthEntry, routeEntry), "tts", "cacheHit");
          // Stops early as soon as another request has bumped `requestCounter`, so an older
          // playback never keeps writing after a newer one starts.
          for (int offset = 0, sequence = 0;
               offset < pcmBytes.length && requestId == cache.requestCounter;
               offset += FRAGMENT_BYTE_SIZE, sequence++) {
            // For a 1500-byte file the slices are [0,640), [640,1280) and [1280,1500), with
            // sequence numbers 0, 1 and 2.
            final byte[] chunk = ArraysKt.copyOfRange(pcmBytes, offset, Math.min(offset + FRAGMENT_BYTE_SIZE, pcmBytes.length));
            // Request 7 gives the id "tts:7:cached-output".
            cache.currentRequestId = (TTS_REQUEST_ID_PREFIX + requestId) + FIXED_OUTPUT_ID_SUFFIX;
            final boolean consumed = synthesizer.writeAudio(cache.currentRequestId, chunk, sampleRateHz, channelCount);
            // When the native writer does not take the slice and there is no host bridge, the PCM
            // is forwarded to Flutter as an event instead.
            if (!consumed && !NativeHostAudio.hasHostBridge()) {
              final Pair chunkAudioEntry = new Pair("audio", chunk);
              final Pair chunkSequenceEntry = new Pair("sequence", sequence);
              final Pair chunkSampleRateEntry = new Pair("sampleRateHz", sampleRateHz);
              final Pair chunkChannelEntry = new Pair("channelCount", channelCount);
              // For 1500 bytes only the third slice has 1280 + 640 >= 1500. For exactly 1280 bytes
              // the second slice is last.
              final Pair isLastEntry = new Pair("isLast", offset + FRAGMENT_BYTE_SIZE >= pcmBytes.length);
              logger.postEvent(MapsKt.mapOf(chunkAudioEntry, chunkSequenceEntry, chunkSampleRateEntry, chunkChannelEntry, isLastEntry),
                      "tts",
                      "ttsPcmChunk");
            }
          }
          // A superseded playback still answers the call with success, but posts no completion
          // events.
          if (requestId != cache.requestCounter) {
            callback.success(null);
            break;
          }
          // Without a host bridge, Flutter is told the chunk stream ended. With one, the native
          // output for the current id is finished and the id is cleared.
          if (!NativeHostAudio.hasHostBridge()) {
            final Pair completeSampleRateEntry = new Pair("sampleRateHz", sampleRateHz);
            final Pair completeChannelEntry = new Pair("channelCount", channelCount);
            logger.postEvent(MapsKt.mapOf(completeSampleRateEntry, completeChannelEntry), "tts", "ttsPcmComplete");
          } else {
            final String id = cache.currentRequestId;
            if (id != null) {
              synthesizer.finishOutput(id);
            }
            cache.currentRequestId = null;
          }
          final Pair outputBytesEntry = new Pair("byteLength", pcmBytes.length);
          final Pair outputSampleRateEntry = new Pair("sampleRateHz", sampleRateHz);
          final Pair outputChannelEntry = new Pair("channelCount", channelCount);
          final Pair encodingEntry = new Pair("encoding", "PCM_16BIT");
          final Pair cachedEntry = new Pair("cached", true);
          logger.postEvent(MapsKt.mapOf(outputBytesEntry, outputSampleRateEntry, outputChannelEntry, encodingEntry, cachedEntry), "tts", "synthesisCompleted");
          callback.success(null);
          break;
        } catch (Throwable error) {
          failure = error;
        }
      } else if (!cache.outputActive && !NativeHostAudio.hasHostBridge() && mp3File.exists() && mp3File.length() > 0L) {
        // The MP3 path applies only when no native output is active and no host bridge exists. It
        // does not play the file here, it only reports that host audio is needed.
        final int requestId = ++cache.requestCounter;
        cache.active = false;
        try {
          String absolutePath = mp3File.getAbsolutePath();
          if (!StringsKt.isBlank(absolutePath)) {
            cache.channel.reportHostAudioRequired("tts");
          }
          // The cache-hit event is skipped if another request has already taken over the counter.
          if (requestId == cache.requestCounter) {
            logger.postEvent(
                    MapsKt.mapOf(new Pair("byteLength", mp3File.length())),
                    "tts",
                    "cacheHit");
          }
          callback.success(null);
          break;
        } catch (Throwable error) {
          failure = error;
        }
      } else {
        // No usable cache: synthesize instead.
        cache.startSynthesis(sdk, map, callback);
        break;
      }
      // Reached only after one of the two cache branches threw. A null exception message is
      // replaced with a fixed fallback text.
      String message = failure.getMessage();
      ErrorReporter.replyError(failure, callback, "OBTUNE_TTS_CACHE_PLAY_FAILED", message == null ? "缓存语音播放失败" : message);
    } while (false);
    return Unit.INSTANCE;
      }
      // Translates the `text` argument. A missing, non-string or whitespace-only value is rejected
      // before the SDK is called.
      case 2: {
        ObtuneSdk sdk = (ObtuneSdk) input;
        Object argumentsValue = args.arguments;
        Map map = argumentsValue instanceof Map ? (Map) argumentsValue : null;
        if (map == null) {
          map = MapsKt.emptyMap();
        }
        TtsCache cache = services.translationSession;
        Object textValue = map.get("text");
        String text = textValue instanceof String ? (String) textValue : null;
        String trimmed = text != null ? StringsKt.trim(text).toString() : null;
        if (trimmed == null) {
          trimmed = "";
        }
        if (StringsKt.isBlank(trimmed)) {
          callback.error("OBTUNE_INVALID_ARGUMENTS", "text 不能为空", null);
        } else {
          // Source language defaults to "auto" and target language to "en-US" when not supplied as
          // strings.
          String source = TtsCache.getStringOrDefault(map, "sourceLanguage", "auto");
          String output = TtsCache.getStringOrDefault(map, "targetLanguage", "en-US");
          // The reply to Flutter is left to the listener created here.
          sdk.translate(trimmed, new LanguageCode(source), new LanguageCode(output), new EventListenerFactory(cache, callback, 6));
        }
        return Unit.INSTANCE;
      }
      // Ensures speech for the request is cached without playing it.
      case 3: {
        ObtuneSdk sdk = (ObtuneSdk) input;
        Object argumentsValue = args.arguments;
        Map map = argumentsValue instanceof Map ? (Map) argumentsValue : null;
        if (map == null) {
          map = MapsKt.emptyMap();
        }
        TtsCache cache = services.translationSession;
        SynthesisRequest build = TtsCache.buildRequestOrReply(map, callback);
        if (build != null) {
          File file;
          // Picks PCM or MP3 by the same rule the playback case uses, so a cache hit here matches
          // what playback will look for.
          if (cache.outputActive) {
            file = cache.getPcmFile(build);
          } else if (NativeHostAudio.hasHostBridge()) {
            file = cache.getPcmFile(build);
          } else {
            file = cache.getMp3File(build);
          }
          // A non-empty file is answered at once with `cacheHit` true and its size.
          if (file.exists() && file.length() > 0L) {
            final Pair hitEntry = new Pair("cacheHit", true);
            final Pair byteLengthEntry = new Pair("byteLength", file.length());
            callback.success(MapsKt.mapOf(hitEntry, byteLengthEntry));
          } else {
            try {
              // On a miss, the reply is deferred to the continuation once synthesis finishes. Only
              // a synchronous throw is answered here.
              sdk.synthesize(build.request, new ContinuationCallback(cache, build, callback, 5));
            } catch (Throwable error) {
              String message = error.getMessage();
              ErrorReporter.replyError(error, callback, "OBTUNE_TTS_CACHE_FAILED", message == null ? "语音缓存启动失败" : message);
            }
          }
        }
        return Unit.INSTANCE;
      }
      case 4: {
        VoiceTranslateController2 services = this.services;
        ObtuneSdk sdk = (ObtuneSdk) input;
        Object argumentsValue = args.arguments;
        Map map = argumentsValue instanceof Map ? (Map) argumentsValue : null;
        if (map == null) {
          map = MapsKt.emptyMap();
        }
        try {
          // Success is sent only after `start` returns without throwing.
          services.translator.start(sdk, map);
          callback.success(null);
        } catch (Throwable error) {
          String message = error.getMessage();
          ErrorReporter.replyError(error, callback, "OBTUNE_MULTIMODAL_CHAT_START_FAILED", message == null ? "多模态对话启动失败" : message);
        }
        return Unit.INSTANCE;
      }
      case 5: {
        VoiceTranslateController2 services = this.services;
        ObtuneSdk sdk = (ObtuneSdk) input;
        Object argumentsValue = args.arguments;
        Map map = argumentsValue instanceof Map ? (Map) argumentsValue : null;
        if (map == null) {
          map = MapsKt.emptyMap();
        }
        try {
          // Success is sent only after `configure` returns without throwing.
          services.voiceRecorder.configure(sdk, map);
          callback.success(null);
        } catch (Throwable error) {
          String message = error.getMessage();
          ErrorReporter.replyError(error, callback, "OBTUNE_VOICE_TRANSLATE_START_FAILED", message == null ? "Voice Translate 启动失败" : message);
        }
        return Unit.INSTANCE;
      }
      // Every `kind` other than 0 to 5 starts an LLM chat.
      default: {
        VoiceTranslateController2 services = this.services;
        ObtuneSdk sdk = (ObtuneSdk) input;
        Object argumentsValue = args.arguments;
        Map map = argumentsValue instanceof Map ? (Map) argumentsValue : null;
        if (map == null) {
          map = MapsKt.emptyMap();
        }
        try {
          services.player.startChat(sdk, map);
          callback.success(null);
        } catch (Throwable error) {
          String message = error.getMessage();
          ErrorReporter.replyError(error, callback, "OBTUNE_LLM_CHAT_FAILED", message == null ? "LLM 对话启动失败" : message);
        }
        return Unit.INSTANCE;
      }
    }
  }
}
