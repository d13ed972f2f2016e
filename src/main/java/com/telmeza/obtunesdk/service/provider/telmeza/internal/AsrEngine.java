/*
 * Speech recognition over two paths. The one-shot path Opus-encodes a complete 16 kHz mono 16-bit
 * PCM recording, posts it as a multipart form and reports one parsed result. The streaming path
 * builds an AsrStreamSession and connects it over a WebSocket. startRecognition keeps one shared
 * session under streamLock, routes numbered chunks into it and restarts it on sequence 0. The
 * static accessors give the session class this engine's config, logger, resolver, HTTP client and
 * frame encoder. release cancels the shared session and then shuts down the executor and the HTTP
 * client.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import http.DnsResolution;
import app.bridge.CallbackRunnable;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusApplication;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusEncoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.AudioChunk;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;
import provider.ProviderConfig;
import provider.Releasable;
import sdk.api.AudioStream;
import sdk.api.RecognitionApi;
import sdk.api.RecognitionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class AsrEngine implements RecognitionApi, Releasable {

  /**
   * The streaming and one-shot paths, through validateFormat, accept only this rate, one channel
   * and 16-bit PCM.
   */
  private static final int SAMPLE_RATE = 16000;

  private static final int CHANNEL_COUNT = 1;

  private static final int FRAME_MS = 20;

  /**
   * 20 ms at 16 kHz: 16000 * 20 / 1000 = 320 samples per Opus frame.
   */
  private static final int SAMPLES_PER_FRAME = SAMPLE_RATE * FRAME_MS / 1000;

  /**
   * 320 samples * 1 channel * 2 bytes = 640 bytes of PCM per frame; encodeOpusStream slices its
   * input at this size.
   */
  private static final int FRAME_BYTES = SAMPLES_PER_FRAME * CHANNEL_COUNT * 2;

  /**
   * A type byte, a 4-byte sequence number and an 8-byte timestamp make 13 bytes, the same layout
   * AsrStreamSession writes before each audio frame.
   */
  private static final int WS_HEADER_BYTES = 1 + 4 + 8;

  /**
   * Same bound AsrStreamSession puts on frames queued before connection; at 20 ms each, 80 frames
   * is 1.6 s of audio.
   */
  private static final int MAX_PENDING_FRAMES = 80;

  /**
   * 200 frames of 20 ms is 4 s of trailing silence, the same default AsrStreamSession.finish falls
   * back to.
   */
  private static final int DEFAULT_FINISH_FRAMES = 200;

  /**
   * Option names looked up in the ProviderConfig options; the session reads these same names.
   */
  private static final String LANGUAGES_KEY = "telmeza.asr.languages";

  private static final String FINISH_SILENCE_KEY = "telmeza.asr.finishSilenceFrames";

  /**
   * When set and not blank, this option is sent as the one-shot form's languages field.
   */
  private static final String ONCE_LANGUAGES_KEY = "telmeza.asr_once.languages";

  private static final String ONCE_FORMAT_KEY = "telmeza.asr_once.format";

  private static final byte AUDIO_FRAME_TYPE = 0;

  /**
   * Every one-shot segment gets this confidence, since parseOnceResult reads none from the
   * response.
   */
  private static final float DEFAULT_CONFIDENCE = 1.0f;

  private final TaggedLogger logger = TaggedLogger.forTag("AcmeASR");

  private final ProviderConfig clientConfig;

  private final TokenResolver resolver;

  private final OkHttpClient httpClient;

  private final ExecutorService executor;

  /**
   * Guards activeStream and lastSequence, which startRecognition and release change together.
   */
  private final Object streamLock = new Object();

  private AsrStreamSession activeStream;

  /**
   * Highest chunk sequence accepted for activeStream; -1 means none yet, so a first chunk numbered
   * 0 passes the order check.
   */
  private long lastSequence = -1;

  public AsrEngine(ProviderConfig config) {
    this(config, new TokenResolver(config));
  }

  /**
   * The HTTP client logs connection events and TCP activity under the speech_recognition label and
   * resolves hosts through DnsResolution; the cached pool adds threads on demand for recognize.
   */
  public AsrEngine(ProviderConfig config, TokenResolver resolver) {
    this.clientConfig = Objects.requireNonNull(config, "config cannot be null");
    this.resolver = Objects.requireNonNull(resolver, "resolver cannot be null");
    this.httpClient = new OkHttpClient.Builder()
        .eventListenerFactory(call -> new WsEventLogger(logger, "speech_recognition"))
        .dns(DnsResolution::resolve)
        .addNetworkInterceptor(new WsTcpLogInterceptor(logger, "speech_recognition"))
        .build();
    this.executor = Executors.newCachedThreadPool(new NamedThreadFactory("acme-asr"));
  }

  /**
   * Runs the one-shot request synchronously on the caller's thread.
   */
  public static void transcribeOnce(AsrEngine engine, SpeechRecognitionConfig requestConfig, byte[] audioData,
      RecognitionCallback callback) {
    engine.runTranscribeOnce(requestConfig, audioData, callback);
  }

  public static ProviderConfig getClientConfig(AsrEngine engine) {
    return engine.clientConfig;
  }

  public static TaggedLogger getLogger(AsrEngine engine) {
    return engine.logger;
  }

  public static TokenResolver getResolver(AsrEngine engine) {
    return engine.resolver;
  }

  public static OkHttpClient getHttpClient(AsrEngine engine) {
    return engine.httpClient;
  }

  /**
   * Lets AsrStreamSession encode with its own encoder through the same size and failure checks.
   */
  public static byte[] encodeFrame(AsrEngine engine, OpusEncoder encoder, short[] samples) throws OpusException {
    return engine.encodeOpusFrame(encoder, samples);
  }

  public static String getConfigValue(AsrEngine engine, String key) {
    return engine.lookupConfig(key);
  }

  /**
   * Looks up a value in the provider options, or returns null when there are none.
   */
  private String lookupConfig(String key) {
    if (clientConfig.getOptions() == null || clientConfig.getOptions().isEmpty()) {
      return null;
    }
    // A non-String value under the key fails this cast with ClassCastException.
    return (String) clientConfig.getOptions().get(key);
  }

  /**
   * Expects a JSON object whose result object holds text and an optional speaker. Returns null for
   * a blank body, a missing result, blank text or unparsable JSON, and performOnceRequest turns
   * null into an error. The single segment has zero start and end times.
   */
  private TranscriptionResult2 parseOnceResult(String body) {
    if (TokenResolver.isBlank(body)) {
      return null;
    }
    try {
      JSONObject root = new JSONObject(body);
      JSONObject asr = root.optJSONObject("result");
      if (asr == null) {
        return null;
      }
      String text = asr.optString("text", "");
      if (TokenResolver.isBlank(text)) {
        return null;
      }
      String speaker = asr.optString("speaker", null);
      TranscriptSegment segment = new TranscriptSegment(text.trim(), 0L, 0L, speaker, DEFAULT_CONFIDENCE);
      ArrayList<TranscriptSegment> segments = new ArrayList<>();
      segments.add(segment);
      return new TranscriptionResult2(segments, true);
    } catch (JSONException e) {
      logger.warn("ASR once parse failed: " + e.getMessage());
      return null;
    }
  }

  private String getAudioCodec() {
    return "opus";
  }

  private byte[] encodeOpusFrame(OpusEncoder encoder, short[] samples) throws OpusException {
    // The encoder gets 4000 bytes of room for one frame; the result is then copied into an array
    // of exactly the encoded size.
    byte[] out = new byte[4000];
    int encoded = encoder.encode(samples, 0, SAMPLES_PER_FRAME, out, 0, out.length);
    // A zero or negative return counts as failure, so callers never receive an empty frame.
    if (encoded <= 0) {
      throw new OpusException("opus encode failed: " + encoded);
    }
    byte[] frame = new byte[encoded];
    System.arraycopy(out, 0, frame, 0, encoded);
    return frame;
  }

  /**
   * Encodes PCM as 20 ms Opus frames, each prefixed with its little-endian 16-bit length.
   */
  private byte[] encodeOpusStream(byte[] pcmAudio) throws OpusException {
    OpusEncoder encoder = new OpusEncoder(SAMPLE_RATE, CHANNEL_COUNT, OpusApplication.OPUS_APPLICATION_AUDIO);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int offset = 0;
    // Each pass advances 640 bytes, and a short tail is zero-filled because the frame array starts
    // zeroed. For example, 1000 bytes give one full frame and then 360 bytes plus 280 zero bytes,
    // so two length-prefixed packets.
    while (offset < pcmAudio.length) {
      byte[] frame = new byte[FRAME_BYTES];
      int copyLen = Math.min(FRAME_BYTES, pcmAudio.length - offset);
      System.arraycopy(pcmAudio, offset, frame, 0, copyLen);
      offset += FRAME_BYTES;
      short[] samples = OpusCodec.toShorts(frame);
      byte[] encoded = encodeOpusFrame(encoder, samples);
      // Low byte first: an encoded length of 300 (0x012C) is written as 0x2C then 0x01. Packets
      // are at most 4000 bytes, which fits in 16 bits.
      output.write(encoded.length & 0xFF);
      output.write((encoded.length >> 8) & 0xFF);
      output.write(encoded, 0, encoded.length);
    }
    return output.toByteArray();
  }

  private void runTranscribeOnce(SpeechRecognitionConfig requestConfig, byte[] fullAudio, RecognitionCallback callback) {
    performOnceRequest(requestConfig, fullAudio, callback);
  }

  /**
   * Null when the option is absent or blank, so no languages field is sent.
   */
  private String getOnceLanguages() {
    String raw = lookupConfig(ONCE_LANGUAGES_KEY);
    if (TokenResolver.isBlank(raw)) {
      return null;
    }
    return raw.trim();
  }

  /**
   * Uploads the whole recording as one multipart request and reports the single result.
   */
  private void performOnceRequest(SpeechRecognitionConfig requestConfig, byte[] audioData, RecognitionCallback callback) {
    // A missing endpoint is reported through the callback instead of being thrown.
    String url = resolver.endpointFor(ApiService.ASR_ONCE);
    if (TokenResolver.isBlank(url)) {
      callback.onError(new IllegalStateException("Acme ASR once url unavailable"));
      return;
    }
    ResolvedToken resolved = resolver.resolveTokenSource(ApiService.ASR_ONCE);
    String token = resolved.token;
    // The runtime text and the token description only feed log lines, and both are repeated in the
    // failure log.
    String runtime = TokenResolver.describeRuntime(clientConfig.getContext(), this, clientConfig);
    logger.info("ASR once token resolved: " + resolved.describe() + ", " + runtime);
    String audioCodec = getAudioCodec();
    byte[] uploadData = audioData;
    // getAudioCodec always returns opus, so the upload is the length-prefixed Opus stream named
    // audio.opusbin; an encoder error ends the call through the callback.
    if ("opus".equals(audioCodec)) {
      try {
        uploadData = encodeOpusStream(audioData);
      } catch (OpusException e) {
        callback.onError(e);
        return;
      }
    }
    String fileName = "opus".equals(audioCodec) ? "audio.opusbin" : "audio.pcm";
    String language = requestConfig.getLanguageCode().getTag();
    String languages = getOnceLanguages();
    MultipartBody.Builder body = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("language", language)
        .addFormDataPart("audio_format", audioCodec);
    if (!TokenResolver.isBlank(languages)) {
      body.addFormDataPart("languages", languages);
    }
    body.addFormDataPart("audio", fileName,
        RequestBody.create(MediaType.parse("application/octet-stream"), uploadData));
    Request.Builder builder = new Request.Builder().url(url).post(body.build());
    // The bearer header is added only when a token was resolved; otherwise the request is sent
    // without it.
    if (!TokenResolver.isBlank(token)) {
      builder.header("Authorization", "Bearer " + token);
    }
    Request request = builder.build();
    // execute blocks until the response arrives, so this runs on whichever thread called it;
    // try-with-resources closes the response on every path.
    try (Response response = httpClient.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        // The server's reply body goes into the exception message next to the status code.
        String errorBody = response.body() == null ? "" : response.body().string();
        logger.warn("ASR once failed status=" + response.code() + ", " + resolved.describe() + ", " + runtime);
        callback.onError(new IllegalStateException("ASR once failed: " + response.code() + " " + errorBody));
        return;
      }
      String respBody = response.body() == null ? "" : response.body().string();
      TranscriptionResult2 result = parseOnceResult(respBody);
      if (result == null) {
        callback.onError(new IllegalStateException("ASR once returned empty result"));
        return;
      }
      callback.onResult(result);
    } catch (IOException e) {
      callback.onError(e);
    }
  }

  /**
   * Throws rather than using the callback, so a bad format reaches callers of openStream,
   * recognize or startRecognition as an exception.
   */
  private void validateFormat(AudioSpec format) {
    if (format == null) {
      throw new IllegalArgumentException("audioFormat cannot be null");
    }
    if (format.getSampleRateHz() != SAMPLE_RATE) {
      throw new IllegalArgumentException("Acme ASR requires 16kHz PCM, got " + format.getSampleRateHz());
    }
    if (format.getChannelCount() != CHANNEL_COUNT) {
      throw new IllegalArgumentException("Acme ASR requires mono audio");
    }
    if (format.getEncoding() != AudioFormat2.PCM_16BIT) {
      throw new IllegalArgumentException("Acme ASR requires PCM_16BIT audio");
    }
  }

  @Override
  public AudioStream openStream(SpeechRecognitionConfig recognitionConfig, RecognitionCallback callback) {
    Objects.requireNonNull(recognitionConfig, "recognitionConfig cannot be null");
    Objects.requireNonNull(callback, "callback cannot be null");
    // Format errors throw here, before any session or socket exists.
    validateFormat(recognitionConfig.getAudioFormat());
    AsrStreamSession session;
    try {
      session = new AsrStreamSession(this, recognitionConfig, callback);
    } catch (OpusException e) {
      callback.onError(e);
      return new ErrorStream(4);
    }
    try {
      AsrStreamSession.connect(session);
      return session;
    } catch (Throwable t) {
      session.fail(t);
      return new ErrorStream(4);
    }
  }

  @Override
  public void recognize(SpeechRecognitionConfig config, byte[] fullAudio, RecognitionCallback callback) {
    Objects.requireNonNull(config, "config cannot be null");
    Objects.requireNonNull(callback, "callback cannot be null");
    // Empty audio is reported through the callback, while a wrong format throws from
    // validateFormat.
    if (fullAudio == null || fullAudio.length == 0) {
      callback.onError(new IllegalArgumentException("fullAudio cannot be null or empty"));
      return;
    }
    validateFormat(config.getAudioFormat());
    // The work moves to the cached pool so this call returns at once, and results arrive on a pool
    // thread.
    executor.execute(new CallbackRunnable(this, config, fullAudio, callback, 9));
  }

  @Override
  public AudioStream openSession(SpeechRecognitionConfig config, RecognitionCallback callback) {
    return openStream(config, callback);
  }

  /**
   * Feeds one chunk into the shared stream; sequence 0 starts a new stream.
   */
  @Override
  public void startRecognition(AudioChunk request, RecognitionCallback callback) {
    Objects.requireNonNull(request, "request cannot be null");
    Objects.requireNonNull(callback, "callback cannot be null");
    validateFormat(request.getConfig().getAudioFormat());
    AsrStreamSession session;
    synchronized (streamLock) {
      // With no live stream, only a chunk numbered 0 may start one; a first chunk numbered 5 is
      // rejected through the callback.
      if (activeStream == null || activeStream.closed.get()) {
        if (request.getSequence() != 0) {
          callback.onError(new IllegalStateException("Streaming ASR must start from sequence=0"));
          return;
        }
        // openStream reports a failed start to the callback and hands back an ErrorStream.
        AudioStream opened = openStream(request.getConfig(), callback);
        activeStream = opened instanceof AsrStreamSession ? (AsrStreamSession) opened : null;
        if (activeStream == null) {
          return;
        }
        lastSequence = -1;
      } else if (request.getSequence() == 0) {
        activeStream.cancel();
        // openStream reports a failed start to the callback and hands back an ErrorStream.
        AudioStream opened = openStream(request.getConfig(), callback);
        activeStream = opened instanceof AsrStreamSession ? (AsrStreamSession) opened : null;
        if (activeStream == null) {
          return;
        }
        lastSequence = -1;
      }
      session = activeStream;
      // Equal numbers pass, so a repeated chunk is written again and only a smaller number is
      // rejected; after 0, 1, 2 a chunk 1 fails while a second 2 is accepted.
      if (request.getSequence() < lastSequence) {
        callback.onError(new IllegalStateException("Received out-of-order audio chunk"));
        return;
      }
      lastSequence = request.getSequence();
    }
    // write and finish run outside streamLock on the session captured above, so encoding does not
    // hold the lock.
    session.write(request.getAudioData(), 0, request.getAudioData().length);
    // After finish, write ignores further chunks on this session until a chunk numbered 0 opens a
    // new stream, because finish does not set closed.
    if (request.isLast()) {
      session.finish();
    }
  }

  @Override
  public void release() {
    AsrStreamSession session;
    synchronized (streamLock) {
      // The shared session is detached under the lock and cancelled after the lock is released.
      session = activeStream;
      activeStream = null;
      lastSequence = -1;
    }
    if (session != null) {
      session.cancel();
    }
    ExecutorUtils.shutdown(executor);
    ExecutorUtils.shutdown(httpClient);
  }

}
