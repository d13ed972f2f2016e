/*
 * Runs one streaming recognition session. write collects PCM, slices it into 640-byte (20 ms)
 * frames and Opus-encodes each one, then sends it over the WebSocket with a 13-byte header, or
 * queues it while the session is not connected. connect resolves the endpoint and token and opens
 * the socket with a ServiceSocketListener; flushPendingFrames later drains the queue in order, and
 * buildStartMessage builds the JSON start message. finish flushes the tail and schedules trailing
 * silence, while cancel and fail close the socket with codes 1001 and 1011. The closed flag stops
 * all sending, and fail reports to the callback only on its first call.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import app.bridge.DispatchRunnable;
import app.bridge.NativeTask;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusApplication;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusEncoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.api.AudioStream;
import sdk.api.RecognitionCallback;

import okio.ByteString;

import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;

public final class AsrStreamSession implements AudioStream {
  public final RecognitionCallback callback;
  public final AsrEngine engine;
  public final SpeechRecognitionConfig config;
  public final OpusEncoder encoder;
  public final Object sendLock = new Object();
  public final ArrayDeque pendingFrames = new ArrayDeque();
  /**
   * Frame counter starting at 0; it also advances for frames that are queued and may later be
   * dropped.
   */
  public final AtomicInteger sequence = new AtomicInteger();
  /**
   * Set by cancel or fail; once true, write and encodeAndSend stop and isActive reports false.
   * finish does not set it.
   */
  public final AtomicBoolean closed = new AtomicBoolean(false);
  public final AtomicBoolean finishRequested = new AtomicBoolean(false);
  public final AtomicBoolean finished = new AtomicBoolean(false);
  /**
   * 3840 bytes is six 640-byte frames; this array's monitor also guards bufferedBytes.
   */
  public final byte[] pcmBuffer = new byte[3840];
  public int bufferedBytes = 0;
  public ScheduledThreadPoolExecutor finishExecutor;
  public volatile WebSocket socket;
  public volatile boolean connected = false;
  /**
   * Log text naming the token source and runtime; connect replaces it.
   */
  public volatile String sessionTag = "source=unknown, token=missing";

  public AsrStreamSession(AsrEngine engine, SpeechRecognitionConfig config, RecognitionCallback callback) throws OpusException {
    this.engine = engine;
    this.config = config;
    this.callback = callback;
    this.encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
  }

  @Override
  public void write(byte[] audioData, int offset, int length) {
    if (audioData == null) {
      throw new IllegalArgumentException("audioData cannot be null");
    }
    // Zero-length writes and writes after finish or cancel are dropped silently, before the
    // offsets are checked.
    if (length <= 0 || finished.get() || closed.get()) {
      return;
    }
    if (offset < 0 || offset + length > audioData.length) {
      throw new IllegalArgumentException("invalid offset/length for audioData");
    }
    synchronized (pcmBuffer) {
      int remaining = length;
      int index = offset;
      // Copies as much as fits, then sends every whole frame; writing 1000 bytes into an empty
      // buffer sends one frame and keeps 360 bytes for the next write.
      while (remaining > 0) {
        int available = pcmBuffer.length - bufferedBytes;
        int copyLen = Math.min(remaining, available);
        System.arraycopy(audioData, index, pcmBuffer, bufferedBytes, copyLen);
        bufferedBytes += copyLen;
        index += copyLen;
        remaining -= copyLen;
        if (bufferedBytes >= 640) {
          flushAudio(false);
        }
        if (remaining > 0 && bufferedBytes >= pcmBuffer.length) {
          flushAudio(false);
        }
      }
    }
  }

  @Override
  public void finish() {
    // Runs once: a second finish, or a finish after cancel, returns here.
    if (!finished.compareAndSet(false, true)) {
      return;
    }
    finishRequested.set(true);
    AsrEngine.getLogger(engine).debug("ASR finish called");
    // The final flush pads and sends the last partial frame before any silence follows.
    flushAudio(true);
    String silenceRaw = AsrEngine.getConfigValue(engine, "telmeza.asr.finishSilenceFrames");
    int silenceFrames = 200;
    if (!TokenResolver.isBlank(silenceRaw)) {
      try {
        // Negative values become 0, and unparsable ones keep 200.
        silenceFrames = Math.max(0, Integer.parseInt(silenceRaw.trim()));
      } catch (NumberFormatException e) {
        // keep the default frame count
      }
    }
    // With zero silence frames the socket closes normally (code 1000) at once and the final task
    // is not scheduled.
    if (silenceFrames <= 0) {
      closeSocket(1000, "finish");
      return;
    }
    // A single-thread executor, created on first use, runs the silence tasks in schedule order.
    if (finishExecutor == null) {
      finishExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("acme-asr-finish"));
    }
    // Trail the stream with silent 20 ms frames, one per frame interval.
    byte[] silence = new byte[640];
    for (int i = 0; i < silenceFrames; i++) {
      finishExecutor.schedule(new NativeTask(this, silence, 20), i * 20, TimeUnit.MILLISECONDS);
    }
    // This task runs one interval after the last silence frame: with 200 frames the last silence
    // is at 3980 ms and this task at 4020 ms.
    finishExecutor.schedule(new DispatchRunnable(6, this), silenceFrames * 20 + 20L, TimeUnit.MILLISECONDS);
  }

  @Override
  public void cancel() {
    // Idempotent; it also marks the session finished, so write and finish become no-ops, and
    // closes with code 1001 (going away).
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    finished.set(true);
    AsrEngine.getLogger(engine).warn("ASR cancel called");
    closeSocket(1001, "cancel");
  }

  /**
   * Throws IllegalStateException when no endpoint resolves; openStream catches it and routes it
   * through fail.
   */
  public static void connect(AsrStreamSession session) {
    String url = AsrEngine.getResolver(session.engine).endpointFor(ApiService.ASR);
    if (TokenResolver.isBlank(url)) {
      throw new IllegalStateException("Acme ASR url unavailable");
    }
    ResolvedToken resolved = AsrEngine.getResolver(session.engine).resolveTokenSource(ApiService.ASR);
    String token = resolved.token;
    session.sessionTag = resolved.describe() + ", "
        + TokenResolver.describeRuntime(AsrEngine.getClientConfig(session.engine).getContext(), session,
            AsrEngine.getClientConfig(session.engine));
    AsrEngine.getLogger(session.engine).info("ASR stream token resolved: session="
        + Integer.toHexString(System.identityHashCode(session)) + ", " + session.sessionTag);
    if (!TokenResolver.isBlank(token)) {
      // The token goes into the URL through TokenResolver.appendToken, not into a header.
      url = TokenResolver.appendToken(url, token);
    }
    AsrEngine.getLogger(session.engine).info("ws_connect_begin " + HttpDiagnostics.describeEndpoint("speech_recognition", url) + " "
        + HttpDiagnostics.describeProxyRoutes(AsrEngine.getHttpClient(session.engine), url));
    Request request = new Request.Builder().url(url).build();
    // The socket is stored before the handshake completes, and frames encoded meanwhile go to
    // pendingFrames because connected is still false.
    session.socket = AsrEngine.getHttpClient(session.engine).newWebSocket(request, new ServiceSocketListener(1, session));
  }

  public static void flushPendingFrames(AsrStreamSession session, WebSocket ws) {
    // Holding sendLock keeps encodeAndSend from sending or queueing while the backlog drains, so
    // frames keep their order.
    synchronized (session.sendLock) {
      if (!session.pendingFrames.isEmpty()) {
        AsrEngine.getLogger(session.engine).debug("ASR sending pending frames: " + session.pendingFrames.size());
      }
      while (!session.pendingFrames.isEmpty()) {
        byte[] frameBytes = (byte[]) session.pendingFrames.poll();
        if (frameBytes == null) {
          continue;
        }
        ws.send(ByteString.of(frameBytes));
      }
    }
  }

  public static String buildStartMessage(AsrStreamSession session) {
    SpeechRecognitionConfig requestConfig = session.config;
    try {
      JSONObject root = new JSONObject();
      root.put("type", "start");
      root.put("mode", "asr");
      // request_id carries the config's model value, and diarization takes its word-timestamps
      // flag.
      root.put("request_id", requestConfig.getModel());
      root.put("api_version", "v1");
      JSONObject audio = new JSONObject();
      audio.put("codec", "opus");
      audio.put("sample_rate", 16000);
      audio.put("channels", 1);
      audio.put("frame_ms", 20);
      root.put("audio", audio);
      JSONObject asr = new JSONObject();
      JSONArray languageArray = new JSONArray();
      for (String lang : session.getLanguages()) {
        languageArray.put(lang);
      }
      asr.put("languages", languageArray);
      asr.put("diarization", requestConfig.isWordTimestamps());
      root.put("asr", asr);
      return root.toString();
    } catch (JSONException e) {
      throw new IllegalStateException("Build ASR payload failed", e);
    }
  }

  /**
   * Languages from the comma-separated config option, else the request's language, else en-US.
   */
  public ArrayList<String> getLanguages() {
    String raw = AsrEngine.getConfigValue(engine, "telmeza.asr.languages");
    ArrayList<String> languages = new ArrayList<>();
    if (!TokenResolver.isBlank(raw)) {
      // "en-US, ,fr-FR" gives [en-US, fr-FR], while a value of only commas and spaces falls
      // through to the config language.
      String[] parts = raw.split(",");
      for (String part : parts) {
        String value = part.trim();
        if (!value.isEmpty()) {
          languages.add(value);
        }
      }
      if (!languages.isEmpty()) {
        return languages;
      }
    }
    LanguageCode cfgLang = config.getLanguageCode();
    if (cfgLang != null && !TokenResolver.isBlank(cfgLang.getTag())) {
      languages.add(cfgLang.getTag());
    }
    if (languages.isEmpty()) {
      languages.add("en-US");
    }
    return languages;
  }

  public void flushAudio(boolean finalFlush) {
    synchronized (pcmBuffer) {
      // Each whole frame is copied out and the rest shifted to the front, so the buffer always
      // starts at the oldest unsent byte.
      while (bufferedBytes >= 640) {
        byte[] frame = new byte[640];
        System.arraycopy(pcmBuffer, 0, frame, 0, 640);
        int remain = bufferedBytes - 640;
        if (remain > 0) {
          System.arraycopy(pcmBuffer, 640, pcmBuffer, 0, remain);
        }
        bufferedBytes = remain;
        encodeAndSend(frame);
      }
      if (finalFlush && bufferedBytes > 0) {
        // The last partial frame is zero-padded to a full frame.
        byte[] frame = new byte[640];
        System.arraycopy(pcmBuffer, 0, frame, 0, bufferedBytes);
        bufferedBytes = 0;
        encodeAndSend(frame);
      }
    }
  }

  public void encodeAndSend(byte[] pcm) {
    // Nothing is sent once the session is closed; likewise, no frame is sent or queued before
    // connect has stored a socket.
    if (pcm.length == 0 || closed.get()) {
      return;
    }
    short[] samples = OpusCodec.toShorts(pcm);
    byte[] encoded;
    try {
      encoded = AsrEngine.encodeFrame(engine, encoder, samples);
    } catch (OpusException e) {
      fail(e);
      return;
    }
    if (encoded == null || encoded.length == 0) {
      return;
    }
    WebSocket ws = socket;
    if (ws == null) {
      return;
    }
    // Frame header: type byte, big-endian sequence number, send time in millis.
    ByteBuffer buffer = ByteBuffer.allocate(13 + encoded.length).order(ByteOrder.BIG_ENDIAN);
    buffer.put((byte) 0);
    buffer.putInt(sequence.getAndIncrement());
    buffer.putLong(System.currentTimeMillis());
    buffer.put(encoded);
    ByteString payload = ByteString.of(buffer.array());
    synchronized (sendLock) {
      if (!connected) {
        // At most 80 frames wait while the session is not connected; the oldest is dropped first,
        // keeping the latest 1.6 s.
        if (pendingFrames.size() >= 80) {
          pendingFrames.poll();
        }
        pendingFrames.add(payload.toByteArray());
        return;
      }
      ws.send(payload);
    }
  }

  /**
   * A message "bad" with detail "quota" gives "bad - quota", while a whitespace-only detail leaves
   * "bad"; the session then fails with that text.
   */
  public void handleError(JSONObject root) {
    String message = root.optString("message", "Unknown error");
    String detail = root.optString("detail", null);
    if (detail != null) {
      int length = detail.length();
      int codePoint;
      // Append the detail only when it has non-whitespace content.
      for (int index = 0; index < length; index += Character.charCount(codePoint)) {
        codePoint = detail.codePointAt(index);
        if (!Character.isWhitespace(codePoint)) {
          message = message + " - " + detail;
          break;
        }
      }
    }
    fail(new IllegalStateException(message));
  }

  /**
   * Builds one segment of trimmed text with zero timestamps and confidence 1.0; text must not be
   * null.
   */
  public static TranscriptionResult2 buildResult(String text, JSONObject root, boolean isFinal) {
    String speaker = root.optString("speaker", null);
    TranscriptSegment segment = new TranscriptSegment(text.trim(), 0L, 0L, speaker, 1.0F);
    ArrayList<TranscriptSegment> segments = new ArrayList<>();
    segments.add(segment);
    return new TranscriptionResult2(segments, isFinal);
  }

  @Override
  public boolean isActive() {
    return !closed.get();
  }

  public void closeSocket(int code, String reason) {
    WebSocket ws = socket;
    if (ws != null) {
      try {
        AsrEngine.getLogger(engine).debug("ASR closing socket code=" + code + " reason=" + reason);
        // Any error from close is swallowed, so cancel, finish and fail always complete.
        ws.close(code, reason);
      } catch (Throwable ignored) {
      }
    }
  }

  public void fail(Throwable error) {
    // Only the first failure is logged and reported, but the close runs on every call with code
    // 1011.
    if (closed.compareAndSet(false, true)) {
      AsrEngine.getLogger(engine).e("ASR failed: " + error.getMessage(), error);
      callback.onError(error);
    }
    closeSocket(1011, "error");
  }

}
