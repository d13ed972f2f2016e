/*
 * Runs one live voice-translation session over a WebSocket: caller PCM is collected in pcmBuffer,
 * cut into fixed-size frames, Opus-encoded, given a binary header and sent through enqueueFrame,
 * while record_start and record_stop JSON control messages mark the edges of each record. Outbound
 * messages are queued until the socket is open and startSent is true; after that they are sent at
 * once. Frames for the "audio_video_call" task are spaced one frame duration apart on
 * paceExecutor. Incoming server events (ASR, translation, TTS start, segment end, config, ack,
 * error) are turned into result objects for the listener. pcmBuffer's monitor, queueLock,
 * scheduleLock and frameClock's monitor each guard their own state; connect resets everything, and
 * close is final.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusApplication;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusEncoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import app.bridge.NativeTask;


import ai.obdanix.live.ErrorKind;
import ai.obdanix.live.RecognitionResult2;
import ai.obdanix.live.TranslationResult;
import ai.obdanix.live.TtsFormat;
import ai.obdanix.live.VoiceTranslateConfig;
import ai.obdanix.live.VoiceTranslateConfigUpdate;
import ai.obdanix.live.VoiceTranslateListener;

import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptAlternative;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;

import app.speech.RecordingStopTask;
import app.speech.TaskRunnable;


import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音翻译实时会话：录音、静音补帧与 WebSocket 上行都在这个类处理。
 */
public final class VoiceTranslateSession implements ai.obdanix.live.VoiceTranslateSession {

    // ── Constructor state ──────────────────────────────────────────
    public final VoiceTranslateProvider host;
    /**
     * Receives every result, TTS event, finish, error and close notification this session
     * produces.
     */
    public final VoiceTranslateListener listener;

    /**
     * Volatile because updateConfig swaps it while audio and socket threads read the frame size,
     * task and update type from it.
     */
    public volatile VoiceTranslateConfig request;

    // ── Audio → Opus encoding ──────────────────────────────────────
    public final OpusEncoder encoder;
    /**
     * Produces the media timestamp written into each frame header; encodeAndSend advances it by
     * one frame duration per frame and re-anchors it after capture gaps.
     */
    public final FrameTimer frameClock = new FrameTimer();
    /**
     * Staging area for caller PCM (16-bit mono, 16 kHz). Its monitor also guards pcmLength, so
     * every read-modify of the pair happens inside synchronized (pcmBuffer).
     */
    public final byte[] pcmBuffer;
    /**
     * Number of valid bytes at the front of pcmBuffer; consumed bytes are shifted out so the data
     * always starts at index 0.
     */
    public int pcmLength;
    /**
     * Single-thread executor that plays out the zero-PCM tail after a stop; it is replaced on each
     * silenced stop and shut down by finishRecord, connect and close.
     */
    public volatile ScheduledThreadPoolExecutor silenceExecutor;
    public volatile ScheduledThreadPoolExecutor auxExecutor;
    /**
     * Messages waiting for the socket to be open and session_start to be sent. The limit is about
     * 2400 ms of frames, and control text counts toward it just as audio does.
     */
    public final ArrayDeque<PendingRequest> pendingMessages = new ArrayDeque<>();
    public final Object queueLock = new Object();
    /**
     * Guards paceExecutor, nextFrameDueNanos, scheduledFrames and pendingStartAction, which
     * together form the pacing schedule for call-task frames.
     */
    public final Object scheduleLock = new Object();
    public ScheduledThreadPoolExecutor paceExecutor;
    /**
     * Monotonic time at which the next paced frame may go out; 0 means no frame is scheduled, so
     * the next one goes out at once.
     */
    public long nextFrameDueNanos;
    /**
     * Counts paced frames handed to paceExecutor. While it is positive, finishRecord in async mode
     * chains record_stop behind those frames instead of sending it.
     */
    public int scheduledFrames;
    /**
     * Deferred action, built from one or more chained stop runnables, that waits for the paced
     * frames already scheduled.
     */
    public Runnable pendingStartAction;

    // ── Connection state ───────────────────────────────────────────
    public volatile WebSocket webSocket;
    /**
     * Together with startSent, decides whether enqueueFrame transmits at once or queues; both are
     * cleared by connect and close.
     */
    public volatile boolean socketOpen;
    public volatile boolean startSent;
    /**
     * Set once by close and never cleared; nearly every public entry point returns early when it
     * is true.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Numbers each connect attempt. The number is stored in connectionId for logs and handed to
     * the socket listener created for that attempt.
     */
    public final AtomicInteger connectionSeq = new AtomicInteger(0);
    /**
     * Epoch incremented per record_start and passed with the record id to the callback that runs
     * after record_start is transmitted.
     */
    public final AtomicInteger recordSeq = new AtomicInteger(0);
    public volatile int connectionId;

    // ── Recording state (one record at a time) ─────────────────────
    public final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * True while a stop's silence tail is still being scheduled; while set, new record starts are
     * ignored.
     */
    public final AtomicBoolean stopInFlight = new AtomicBoolean(false);
    public final AtomicBoolean sessionFlag = new AtomicBoolean(false);
    /**
     * Sequence number written into each audio frame header; it grows across records and goes back
     * to 0 only on connect.
     */
    public final AtomicInteger frameSeq = new AtomicInteger(0);
    /**
     * Until this is true, audio is not encoded, stop requests are deferred, and PCM that overflows
     * the buffer is dropped from the front.
     */
    public volatile boolean recordStartReady;
    /**
     * Remembers that a stop arrived before the record was ready, and whether it asked for a
     * silence tail (the flag is OR-ed).
     */
    public volatile boolean stopDeferred;
    public volatile String language;
    public volatile boolean asrOnce;
    /**
     * Current record's id, sent with record_start and record_stop and embedded in every frame
     * header when it fits.
     */
    public volatile String recordId;
    // Record/frame timing diagnostics.
    public volatile long firstFrameMs;
    public volatile long lastFrameMs;
    public volatile long lastSendMs;
    /**
     * Uplink statistics for traced call frames. first holds the nanoTime of the last log line
     * (MIN_VALUE means never), second counts submitted frames, and third to fifth hold maxima that
     * are reset after each log line.
     */
    public final FrameTimings uplinkStats;

    public volatile long connectedAtMs;

    // ── Per-segment incoming audio ─────────────────────────────────
    public final ConcurrentHashMap<String, AudioSession> segments = new ConcurrentHashMap<>();
    /**
     * Segment of the most recent tts_start; handleSegmentEnd falls back to it when segment_end has
     * no segment id.
     */
    public volatile String lastSegmentId = "";
    /**
     * Segment id of the latest final ASR result, used by handleTranslation when a translation
     * arrives without a segment id.
     */
    public volatile String partialSegmentId = "";
    public volatile String lastTranslatedSegmentId = "";
    /**
     * Last real record id seen on a translation; handleTtsStart falls back to it when tts_start
     * carries only a placeholder.
     */
    public volatile String lastRecordId = "";
    /**
     * Count of encoder AssertionErrors and the time of the last warning about them, used to
     * rate-limit that warning.
     */
    public volatile long assertCount;
    public volatile long lastAssertLogMs;

    /**
     * The encoder is fixed at 16 kHz mono, which matches frameBytes' 16000 samples per second at
     * two bytes each. Setting stats.first to MIN_VALUE makes the first traced frame log at once.
     */
    public VoiceTranslateSession(VoiceTranslateProvider host, VoiceTranslateConfig request, VoiceTranslateListener listener) throws OpusException {
        this.host = host;
        FrameTimings stats = new FrameTimings();
        stats.first = Long.MIN_VALUE;
        this.uplinkStats = stats;
        this.pcmBuffer = new byte[VoiceTranslateProvider.pcmBufferBytes()];
        this.request = request;
        this.listener = listener;
        this.encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        this.frameClock.setFrameDurationMs(VoiceTranslateProvider.frameMs(request));
    }

    /** Builds the session_start message and logs the request flags. */
    public static String logStartConfig(VoiceTranslateSession session) {
        String startMessage = VoiceTranslateProvider.buildStartPayload(session.request, session.host.mode());
        session.host.log.info("voice_translate start requestId=" + session.request.getTask()
                + " translate_enabled=" + session.request.isPartialResults()
                + " asr_partial_translate=" + session.request.isTtsEnabled()
                + " asr_once=" + session.request.isLlmCorrectionEnabled()
                + " disable_server_vad=" + session.request.isNoiseSuppression());
        if (session.request.isEchoCancellation()) {
            session.host.log.info("voice_translate start llm_correction=true asr_once=" + session.request.isLlmCorrectionEnabled());
        }
        if (session.request.isVadEnabled()) {
            session.host.log.info("voice_translate start s2s=true source=" + session.request.getSourceLanguagePrimary() + " target=" + session.request.getTargetLanguagePrimary());
        }
        return startMessage;
    }

    /**
     * Drains the queue in FIFO order under queueLock, so no new frame can be queued or sent
     * directly in between. On the first refused send it reports an error and stops; the refused
     * message has already been polled off and is not put back.
     */
    public static void flushPending(VoiceTranslateSession session, WebSocket socket) {
        synchronized (session.queueLock) {
            if (!session.pendingMessages.isEmpty()) {
                PendingRequest pending;
                while ((pending = session.pendingMessages.poll()) != null) {
                    if (!session.sendFrame(pending, socket)) {
                        VoiceTranslateProvider.reportError(session.listener, new IllegalStateException("Qorvin voice translate pending websocket send failed"));
                        // Keep the rest queued.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads an on/off flag in either of two shapes. For example {"tts":{"enabled":true}} gives
     * true, {"tts":false} gives false, and {"tts_enabled":true} gives true through the fallback
     * key. If neither key is present the result is null, meaning the flag is unchanged. A nested
     * object without "enabled" falls through to the fallback key.
     */
    public static Boolean readFlag(String key, String fallbackKey, JSONObject json) {
        JSONObject nested = json.optJSONObject(key);
        if (nested != null && nested.has("enabled")) return nested.optBoolean("enabled", false);
        Object value = json.opt(key);
        if (value instanceof Boolean b) return b;
        if (json.has(fallbackKey)) return json.optBoolean(fallbackKey, false);
        return null;
    }

    // ── Public API ─────────────────────────────────────────────────

    @Override
    public final void finishAudioFor(String targetLanguage) {
        finishAudioForWithFlag(targetLanguage, false);
    }

    @Override
    public final void finishAudioForWithFlag(String targetLanguage, boolean forceAsrOnly) {
        if (closed.get()) return;
        if (stopInFlight.get()) {
            host.log.debug("voice_translate ignore record_start while stop is still in flight");
            return;
        }
        if (!recording.compareAndSet(false, true)) return;
        // asrOnce changes how the record ends: stopRecord keeps only tails of at least 160 bytes
        // and skips the silence tail.
        boolean once = forceAsrOnly || request.isLlmCorrectionEnabled();
        language = VoiceTranslateProvider.trimToNull(targetLanguage);
        asrOnce = once;
        recordId = VoiceTranslateProvider.newRecordId();
        recordStartReady = false;
        stopDeferred = false;
        firstFrameMs = 0L;
        lastFrameMs = 0L;
        lastSendMs = 0L;
        // Restart the media clock for this record.
        FrameTimer clock = frameClock;
        // Setting baseTimeMs to now makes the first frame's media timestamp the record's start
        // time rather than a value left over from a previous record.
        long clockStartMs = System.currentTimeMillis();
        synchronized (clock) {
            clock.baseTimeMs = clockStartMs;
            clock.lastFrameMs = 0L;
            clock.elapsedMs = 0L;
        }
        synchronized (scheduleLock) {
            // The pacing deadline is reset only when no paced frames are outstanding, so frames
            // still queued from a previous record keep their one-frame spacing.
            if (scheduledFrames == 0) nextFrameDueNanos = 0L;
        }
        int controlEpoch = recordSeq.incrementAndGet();
        String control = recordId;
        // sendControl returns false when the message was queued instead of sent, which is the
        // normal case before the socket opens or session_start has gone out; only that case is
        // logged here.
        if (!sendControl("record_start", System.currentTimeMillis(), language, once, control,
                new TaskRunnable(this, controlEpoch, control, 4))) {
            host.log.info("voice_translate record_start_queued record=" + (control == null ? "" : control)
                    + " socket_open=" + socketOpen + " start_sent=" + startSent + " gate_ms=180");
        }
    }

    /**
     * Serialises a control message and hands it to sendText. Blank language or record id values
     * are left out, and asr_once is added only when true. For example record_start with lang "en"
     * yields type, ts_ms, lang and record_id keys. The callback runs only after the message is
     * accepted for transmission.
     */
    public final boolean sendControl(String type, long tsMs, String targetLanguage, boolean asrOnly, String recordId, TaskRunnable onLocalCancel) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("ts_ms", tsMs);
            String lang = VoiceTranslateProvider.trimToNull(targetLanguage);
            if (lang != null) obj.put("lang", lang);
            if (asrOnly) obj.put("asr_once", true);
            String rid = VoiceTranslateProvider.trimToNull(recordId);
            if (rid != null) obj.put("record_id", rid);
        } catch (JSONException e) {
            VoiceTranslateProvider.reportError(listener, e);
            return false;
        }
        return sendText(onLocalCancel, obj.toString());
    }

    @Override
    public final void sendAudioRange(byte[] audioData, int offset, int length) {
        if (audioData == null) throw new IllegalArgumentException("audioData cannot be null");
        if (length <= 0) return;
        if (!recording.get() || closed.get()) return;
        if (offset < 0 || offset + length > audioData.length) throw new IllegalArgumentException("invalid offset/length for audioData");
        synchronized (pcmBuffer) {
            int remaining = length;
            while (remaining > 0) {
                // Makes room before copying. When ready, full frames are sent; otherwise up to one
                // frame (for example 640 bytes at 20 ms) is discarded from the front, so the
                // buffer keeps the most recent pre-start audio.
                if (pcmLength >= pcmBuffer.length) {
                    if (recordStartReady) {
                        flushPcm(1, false);
                    } else {
                        dropPreRecordPcm(Math.min(frameBytes(), pcmLength));
                    }
                }
                // If no room could be freed, the rest of this call's audio is dropped and logged
                // rather than looping forever.
                if (pcmLength >= pcmBuffer.length) {
                    host.log.warn("voice_translate pcm_buffer_full_drop bytes=" + remaining + " record_start_ready=" + recordStartReady + " record=" + (recordId == null ? "" : recordId));
                    return;
                }
                int chunk = Math.min(remaining, pcmBuffer.length - pcmLength);
                System.arraycopy(audioData, offset, pcmBuffer, pcmLength, chunk);
                pcmLength += chunk;
                offset += chunk;
                remaining -= chunk;
                // Example at 20 ms frames (640 bytes): 1000 bytes into an empty, ready buffer
                // sends one frame and leaves 360 bytes waiting for the next call. Partial frames
                // are never sent here.
                if (recordStartReady && pcmLength >= frameBytes()) {
                    flushPcm(1, false);
                }
                if (remaining > 0 && pcmLength >= pcmBuffer.length) {
                    if (recordStartReady) {
                        flushPcm(1, false);
                    } else {
                        dropPreRecordPcm(Math.min(frameBytes(), pcmLength));
                    }
                }
            }
        }
    }

    @Override
    public final void sendAudio(byte[] audioData) {
        if (audioData == null) throw new IllegalArgumentException("audioData cannot be null");
        sendAudioRange(audioData, 0, audioData.length);
    }

    @Override
    public final void finishAudio() {
        finishAudioForWithFlag(null, false);
    }

    /**
     * Blank text is refused. Otherwise the text is wrapped with the callback that sendFrame runs
     * once OkHttp accepts it.
     */
    public final boolean sendText(Runnable onCancel, String text) {
        if (text == null || text.isBlank()) return false;
        return enqueueFrame(new PendingRequest(text, null, onCancel));
    }

    /** Returns true only after immediate transmission has been accepted by OkHttp. */
    public final boolean enqueueFrame(PendingRequest frame) {
        // With no socket yet or after close, the message is dropped and false is returned; nothing
        // is queued.
        WebSocket ws = webSocket;
        if (ws == null || closed.get()) return false;
        synchronized (queueLock) {
            if (socketOpen) {
                if (!startSent) {
                    // Keep about 2400 ms of frames queued; the oldest is dropped first.
                    if (pendingMessages.size() >= Math.max(1, 2400 / VoiceTranslateProvider.frameMs(request))) {
                        pendingMessages.poll();
                    }
                    pendingMessages.add(frame);
                    return false;
                }
                // Direct sends happen under queueLock so they cannot overtake messages that
                // flushPending is still draining.
                boolean sent = sendFrame(frame, ws);
                if (!sent) {
                    VoiceTranslateProvider.reportError(listener, new IllegalStateException("Qorvin voice translate websocket send failed"));
                }
                return sent;
            }
            // Socket not open yet, for example during connect: the same bounded queue applies, and
            // flushPending sends the contents later.
            if (pendingMessages.size() >= Math.max(1, 2400 / VoiceTranslateProvider.frameMs(request))) {
                pendingMessages.poll();
            }
            pendingMessages.add(frame);
        }
        return false;
    }

    /**
     * shutdownNow discards paced frames that have not run yet. Clearing pendingStartAction also
     * drops any record_stop that was chained behind them.
     */
    public final void cancelScheduled() {
        synchronized (scheduleLock) {
            if (paceExecutor != null) {
                paceExecutor.shutdownNow();
                paceExecutor = null;
            }
            nextFrameDueNanos = 0L;
            scheduledFrames = 0;
            pendingStartAction = null;
        }
    }

    public final void shutdownAuxExecutor() {
        ScheduledThreadPoolExecutor aux = auxExecutor;
        if (aux != null) {
            aux.shutdownNow();
            auxExecutor = null;
        }
    }

    // ── Recording internals ────────────────────────────────────────

    public final void stopRecord(boolean appendSilence, boolean asyncMode) {
        if (closed.get() || !recording.get()) return;
        if (!recordStartReady) {
            stopDeferred = stopDeferred || appendSilence;
            host.log.info("voice_translate record_stop_deferred_until_record_start record=" + (recordId == null ? "" : recordId) + " with_stop_silence=" + appendSilence);
            return;
        }
        if (!recording.compareAndSet(true, false)) return;
        // The final flush sends whole frames and pads the tail to a full frame. In ASR-only mode a
        // tail under 160 bytes (80 samples, 5 ms) is discarded; otherwise any non-empty tail is
        // sent.
        flushPcm(asrOnce ? 160 : 1, true);
        if (appendSilence && !asrOnce) {
            ScheduledThreadPoolExecutor previous = silenceExecutor;
            if (previous != null) {
                previous.shutdownNow();
                silenceExecutor = null;
            }
            int frameMs = VoiceTranslateProvider.frameMs(request);
            // A count of zero or less, or a session closed meanwhile, skips the tail and goes
            // straight to finishRecord in async mode.
            int frames = host.stopSilenceFrames(frameMs);
            if (frames <= 0 || closed.get()) {
                finishRecord(true);
                return;
            }
            host.log.debug("voice_translate finish silence frames=" + frames);
            // Blocks a new record_start until the silence tail has been sent.
            stopInFlight.set(true);
            ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1);
            silenceExecutor = ex;
            // One zero-filled frame buffer is shared by all scheduled silence tasks. Example: 5
            // frames at 20 ms are scheduled at 0, 20, 40, 60 and 80 ms, and the follow-up task
            // runs at 5 * 20 + 20 = 120 ms.
            byte[] zeroPcm = new byte[frameBytes()];
            for (int i = 0; i < frames; i++) {
                ex.schedule(new NativeTask(this, zeroPcm, 21), i * frameMs, TimeUnit.MILLISECONDS);
            }
            ex.schedule(new FlagSetTask(this, 1), frames * frameMs + 20L, TimeUnit.MILLISECONDS);
            return;
        }
        finishRecord(asyncMode);
    }

    /**
     * Sends record_stop for the current record. For calls with paced frames still scheduled,
     * the stop is chained behind them instead.
     */
    public final void finishRecord(boolean asyncMode) {
        if (closed.get()) {
            ScheduledThreadPoolExecutor ex = silenceExecutor;
            if (ex != null) { ex.shutdownNow(); silenceExecutor = null; }
            stopInFlight.set(false);
            return;
        }
        if (asyncMode) {
            Runnable stop = new FlagSetTask(this, 0);
            String task = request == null ? null : request.getTask();
            if (task != null && "audio_video_call".equalsIgnoreCase(task.trim())) {
                synchronized (scheduleLock) {
                    // Defer record_stop until the frames already scheduled have been sent.
                    if (scheduledFrames > 0) {
                        Runnable previous = pendingStartAction;
                        // A second deferred stop is combined with the first instead of replacing
                        // it, so both still run once the paced frames drain.
                        pendingStartAction = previous != null ? new NativeTask(previous, stop, 22) : stop;
                        return;
                    }
                }
            }
        }
        ScheduledThreadPoolExecutor ex = silenceExecutor;
        if (ex != null) { ex.shutdownNow(); silenceExecutor = null; }
        stopInFlight.set(false);
        recordStartReady = false;
        stopDeferred = false;
        shutdownAuxExecutor();

        // Snapshot before clearing: record_stop must carry the ending record's language, mode and
        // id, while the fields are freed for the next record.
        String lang = language;
        boolean once = asrOnce;
        String rid = recordId;
        language = null;
        asrOnce = false;
        recordId = null;
        frameClock.reset();
        if (once) {
            long timestamp = System.currentTimeMillis();
            // firstFrameMs still 0 means no frame was encoded for this ASR-only record, so all
            // three timing markers use the current time and are tagged no_audio_frame.
            if (firstFrameMs <= 0L) {
                host.log.info("voice_translate first_audio_frame_generated ts_ms=" + timestamp + " record=" + (rid == null ? "" : rid) + " asr_once=true no_audio_frame=true");
                host.log.info("voice_translate last_audio_frame_generated ts_ms=" + timestamp + " record=" + (rid == null ? "" : rid) + " asr_once=true no_audio_frame=true");
                host.log.info("voice_translate last_audio_frame_send_completed ts_ms=" + timestamp + " record=" + (rid == null ? "" : rid) + " asr_once=true no_audio_frame=true");
            } else {
                host.log.info("voice_translate last_audio_frame_generated ts_ms=" + (lastFrameMs > 0L ? lastFrameMs : timestamp) + " record=" + (rid == null ? "" : rid) + " asr_once=true");
                host.log.info("voice_translate last_audio_frame_send_completed ts_ms=" + (lastSendMs > 0L ? lastSendMs : timestamp) + " record=" + (rid == null ? "" : rid) + " asr_once=true");
            }
        }
        long stopStartedTime = System.currentTimeMillis();
        host.log.info("voice_translate record_stop_send_start ts_ms=" + stopStartedTime + " record=" + (rid == null ? "" : rid) + " asr_once=" + once);
        // The completion log is written only when record_stop went out immediately; a queued
        // record_stop is sent later by flushPending.
        if (sendControl("record_stop", stopStartedTime, lang, once, rid, null)) {
            long stopCompletedAt = System.currentTimeMillis();
            host.log.info("voice_translate record_stop_send_completed ts_ms=" + stopCompletedAt + " record=" + (rid == null ? "" : rid) + " asr_once=" + once);
        }
        firstFrameMs = 0L;
        lastFrameMs = 0L;
        lastSendMs = 0L;
        // The listener is told the record finished whether record_stop was sent or queued; a
        // missing id is reported as an empty string.
        listener.onFinishWithId(rid == null ? "" : rid);
    }

    // ── WebSocket internals ────────────────────────────────────────

    /** Sends one queued message and logs uplink submission timing for traced call frames. */
    public final boolean sendFrame(PendingRequest frame, WebSocket socket) {
        PlaybackState trace = frame.state;
        long submitStart;
        if (trace != null) {
            submitStart = System.nanoTime();
        } else {
            submitStart = 0L;
        }
        // OkHttp's queueSize is read before and after the send, so the log shows how many bytes
        // were waiting in the socket around this submission.
        long pendingBefore = trace != null ? socket.queueSize() : 0L;
        String text = frame.id;
        boolean sent;
        if (text != null) {
            sent = socket.send(text);
        } else {
            ByteString handle = frame.handle;
            if (handle != null) {
                sent = socket.send(handle);
            } else {
                sent = false;
            }
        }
        if (sent) {
            Runnable onRun = frame.onCancel;
            if (onRun != null) {
                onRun.run();
            }
        }
        if (trace != null) {
            FrameTimings stats = this.uplinkStats;
            long submitEnd = System.nanoTime();
            long pendingAfter = socket.queueSize();
            int appPending = pendingMessages.size();
            String message;
            synchronized (stats) {
                stats.second += 1L;
                // The three maxima are reported as app queue wait, encode time and SDK submit
                // time, in milliseconds, and restart from 0 after each log line.
                stats.third = Math.max(stats.third, submitStart - trace.lastPosition);
                stats.fourth = Math.max(stats.fourth, trace.framesWritten - trace.waitMicros);
                stats.fifth = Math.max(stats.fifth, submitEnd - submitStart);
                long lastLog = stats.first;
                // Log at most once every five seconds.
                if (lastLog != Long.MIN_VALUE && submitEnd - lastLog < 5000000000L) {
                    message = null;
                } else {
                    stats.first = submitEnd;
                    message = "audio_call uplink platform=android phase=okhttp_local_submission seq=" + trace.state + " record="
                            + HttpDiagnostics.getTypeName((String) trace.handle) + " generated_wall_ms=" + trace.startMicros + " submitted_wall_ms="
                            + System.currentTimeMillis() + " generated_mono_ns=" + trace.waitMicros + " enqueue_mono_ns=" + trace.lastPosition
                            + " submit_start_mono_ns=" + submitStart + " submit_end_mono_ns=" + submitEnd
                            + " encode_max_ms=" + stats.fourth / 1e6 + " app_queue_wait_max_ms=" + stats.third / 1e6
                            + " sdk_submit_max_ms=" + stats.fifth / 1e6 + " okhttp_pending_before_bytes=" + pendingBefore
                            + " okhttp_pending_after_bytes=" + pendingAfter + " app_pending_messages=" + appPending
                            + " submitted_frames=" + stats.second + " accepted=" + sent + " server_ack=false";
                    stats.fifth = 0L;
                    stats.fourth = 0L;
                    stats.third = 0L;
                }
            }
            if (message != null) {
                host.log.info(message);
                return sent;
            }
        }
        return sent;
    }

    @Override
    public final boolean isClosed() { return closed.get(); }

    @Override
    public final boolean isConnected() { return recording.get(); }

    @Override
    public final void start() {
        stopRecord(true, true);
    }

    @Override
    public final void close() {
        host.log.info("session_close_requested service=voice_translate request_id="
                + HttpDiagnostics.getTypeName(request == null ? null : request.getTask())
                + " connection_id=" + connectionId
                + " already_closed=" + closed.get()
                + " socket_open=" + socketOpen
                + " start_sent=" + startSent
                + " recording=" + recording.get()
                + " record_start_ready=" + recordStartReady
                + " record_id=" + HttpDiagnostics.getTypeName(recordId)
                + " caller=" + HttpDiagnostics.callerLocation()
                + " thread=" + HttpDiagnostics.getTypeName(Thread.currentThread().getName()));
        if (!closed.compareAndSet(false, true)) {
            host.log.info("session_close_skipped service=voice_translate reason=already_closed connection_id=" + connectionId);
            return;
        }
        recording.set(false);
        stopInFlight.set(false);
        startSent = false;
        recordStartReady = false;
        stopDeferred = false;
        language = null;
        asrOnce = false;
        recordId = null;
        frameClock.reset();
        shutdownAuxExecutor();
        cancelScheduled();
        firstFrameMs = 0L;
        lastFrameMs = 0L;
        lastSendMs = 0L;
        // socketOpen is cleared before the socket is closed, so anything submitted meanwhile is
        // queued and then dropped with the queue below rather than sent.
        socketOpen = false;
        WebSocket socket = webSocket;
        if (socket != null) {
            try { socket.close(1000, "close"); } catch (Throwable ignored) {}
        }
        synchronized (queueLock) {
            pendingMessages.clear();
        }
        segments.clear();
        ScheduledThreadPoolExecutor ex = silenceExecutor;
        if (ex != null) { ex.shutdownNow(); silenceExecutor = null; }
        listener.onClosed();
        host.log.info("session_close_complete service=voice_translate connection_id=" + connectionId
                + " socket_present=" + (socket != null));
    }

    @Override
    public final void updateFlags(Boolean translate, Boolean tts, Boolean llm) {
        updateFlagsExtended(translate, tts, llm, null);
    }

    /** Sends a runtime update of the translate, TTS and LLM correction flags. */
    @Override
    public final void updateFlagsExtended(Boolean translateEnabled, Boolean ttsEnabled, Boolean llmCorrectionEnabled, Boolean ttsClone) {
        if (closed.get()) return;
        if (translateEnabled == null && ttsEnabled == null && llmCorrectionEnabled == null && ttsClone == null) return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", request.getUpdateType());
            obj.put("ts_ms", System.currentTimeMillis());
            // 两种格式都发
            if (translateEnabled != null) {
                JSONObject translate = new JSONObject();
                translate.put("enabled", translateEnabled.booleanValue());
                obj.put("translate", translate);
                obj.put("translate_enabled", translateEnabled);
            }
            if (ttsEnabled != null || ttsClone != null) {
                JSONObject tts = new JSONObject();
                if (ttsEnabled != null) {
                    tts.put("enabled", ttsEnabled.booleanValue());
                    obj.put("tts_enabled", ttsEnabled);
                }
                if (ttsClone != null) {
                    tts.put("clone", ttsClone.booleanValue());
                    obj.put("tts_clone", ttsClone);
                }
                obj.put("tts", tts);
            }
            if (llmCorrectionEnabled != null) {
                JSONObject llm = new JSONObject();
                llm.put("enabled", llmCorrectionEnabled.booleanValue());
                obj.put("llm_correction", llm);
                obj.put("llm_correction_enabled", llmCorrectionEnabled);
            }
        } catch (JSONException e) {
            VoiceTranslateProvider.reportError(listener, e);
            return;
        }
        sendText(null, obj.toString());
    }

    @Override
    public final void sendParams(Map params) {
        if (closed.get()) return;
        if (params == null || params.isEmpty()) return;
        JSONObject obj = new JSONObject(params);
        if (!obj.has("type")) {
            try { obj.put("type", request.getUpdateType()); } catch (JSONException e) { VoiceTranslateProvider.reportError(listener, e); return; }
        }
        if (!obj.has("ts_ms")) {
            try { obj.put("ts_ms", System.currentTimeMillis()); } catch (JSONException e) { VoiceTranslateProvider.reportError(listener, e); return; }
        }
        sendText(null, obj.toString());
    }

    @Override
    public final void updateConfig(VoiceTranslateConfig request) {
        Objects.requireNonNull(request, "request cannot be null");
        if (closed.get()) return;
        this.request = request;
        frameClock.setFrameDurationMs(VoiceTranslateProvider.frameMs(request));
        if (recording.get()) {
            if (recordStartReady) {
                stopRecord(false, false);
            } else {
                // 录音尚未激活：取消本次录音并清空 PCM 缓冲。
                host.log.info("voice_translate record_start_cancelled_for_reconnect record=" + (recordId == null ? "" : recordId));
                recording.set(false);
                stopInFlight.set(false);
                recordStartReady = false;
                stopDeferred = false;
                language = null;
                asrOnce = false;
                recordId = null;
                shutdownAuxExecutor();
                synchronized (pcmBuffer) {
                    pcmLength = 0;
                }
            }
        }
        listener.onReady();
        try {
            connect(true);
        } catch (Throwable t) {
            VoiceTranslateProvider.reportError(listener, t);
        }
    }

    /**
     * Opens a fresh socket for the voice-translate endpoint with the resolved token appended,
     * after closing any previous one and resetting all connection, record, pacing, queue and
     * segment state. An active record is dropped without record_stop, and queued messages are
     * discarded. A blank endpoint is reported as an error and nothing else changes.
     */
    public final void connect(boolean reconnecting) {
        if (closed.get()) return;
        TokenResolver tokenResolver = host.resolver;
        ApiService service = ApiService.VOICE_TRANSLATE;
        String url = tokenResolver.endpointFor(service);
        if (TokenResolver.isBlank(url)) {
            VoiceTranslateProvider.reportError(listener, new IllegalStateException("Qorvin voice translate url unavailable"));
            return;
        }
        String token = host.resolver.resolveToken(service);
        if (!TokenResolver.isBlank(token)) url = TokenResolver.appendToken(url, token);
        // Each attempt gets a new number, which is stored for logs and handed to the socket
        // listener created for this attempt.
        final int attempt = connectionSeq.incrementAndGet();
        connectionId = attempt;
        WebSocket old = webSocket;
        if (old != null) {
            try { old.close(1000, reconnecting ? "reconfigure" : "replace"); } catch (Throwable ignored) {}
        }
        socketOpen = false;
        startSent = false;
        recording.set(false);
        stopInFlight.set(false);
        recordStartReady = false;
        stopDeferred = false;
        frameSeq.set(0);
        shutdownAuxExecutor();
        cancelScheduled();
        ScheduledThreadPoolExecutor silence = silenceExecutor;
        if (silence != null) { silence.shutdownNow(); silenceExecutor = null; }
        synchronized (queueLock) {
            pendingMessages.clear();
        }
        synchronized (pcmBuffer) {
            pcmLength = 0;
        }
        segments.clear();
        lastSegmentId = "";
        partialSegmentId = "";
        lastTranslatedSegmentId = "";
        lastRecordId = "";
        language = null;
        asrOnce = false;
        recordId = null;

        frameClock.reset();
        firstFrameMs = 0; lastFrameMs = 0; lastSendMs = 0; connectedAtMs = System.currentTimeMillis();

        host.log.info("ws_connect_begin "
                + HttpDiagnostics.describeEndpoint("voice_translate", url)
                + " connection_id=" + attempt
                + " reconnecting=" + reconnecting
                + " " + HttpDiagnostics.describeProxyRoutes(host.httpClient, url));
        Request wsRequest = new Request.Builder().url(url).build();
        // Until this socket reports open, socketOpen stays false, so enqueueFrame keeps queuing
        // and the new connection starts with an empty, bounded backlog.
        webSocket = host.httpClient.newWebSocket(wsRequest, new SocketEventListener(this, attempt, reconnecting, 1));
    }

    /**
     * Turns an ASR event into a RecognitionResult2. Blank partial results are skipped, but finals
     * are delivered even when empty. A missing segment id falls back to the record id. raw_final
     * counts only on partial results.
     */
    public final void handleAsrResult(JSONObject json, boolean partial) {
        String rawText = json.optString("text", "");
        if (partial && TokenResolver.isBlank(rawText)) return;
        String segmentId = VoiceTranslateProvider.asTrimmedString(json.opt("segment_id"));
        String recordId = VoiceTranslateProvider.asTrimmedText(json.opt("record_id"));
        if (VoiceTranslateProvider.isBlankValue(segmentId) && !VoiceTranslateProvider.isBlankValue(recordId)) segmentId = recordId;
        long recordStartMs = VoiceTranslateProvider.toLong(json.opt("record_start_ms"));
        long recordEndMs = VoiceTranslateProvider.toLong(json.opt("record_end_ms"));
        LanguageCode lang = VoiceTranslateProvider.parseLanguage(json.optString("lang", null), null);
        String reason = VoiceTranslateProvider.trimToNull(json.optString("reason", null));
        boolean noMatch = json.optBoolean("no_match", false);
        boolean llmCorrected = json.optBoolean("llm_corrected", false);
        String rawReference = VoiceTranslateProvider.trimToNull(json.optString("raw_text", null));
        boolean rawAuthoritative = partial && json.optBoolean("raw_final", false);
        // The segment's times are clamped: start at least 0 and end at least start. Example: start
        // -5 and end 100 give 0..100, while start 200 and end 150 give 200..200. The unclamped
        // values still go into the result object.
        TranscriptSegment segment = new TranscriptSegment(
                rawText.trim(),
                Math.max(0L, recordStartMs),
                Math.max(Math.max(0L, recordStartMs), recordEndMs),
                null,
                1.0f);
        TranscriptionResult2 payload = new TranscriptionResult2(List.of(segment), !partial);
        RecognitionResult2 result = new RecognitionResult2(
                payload, partial, lang, segmentId, recordStartMs, recordEndMs, recordId, reason, noMatch, llmCorrected, rawReference, rawAuthoritative);
        host.log.info("voice_translate asr partial=" + partial + " record=" + recordId + " seg=" + segmentId + " len=" + rawText.length() + " lang=" + lang + " no_match=" + noMatch + " llm_corrected=" + llmCorrected + " raw_final=" + rawAuthoritative + " reason=" + (reason == null ? "" : reason));
        // Final results become the fallback segment id for translations.
        if (!partial) partialSegmentId = segmentId;
        if (partial) listener.onPartialRecognition(result);
        else listener.onRecognition(result);
    }

    public final void handleServerAck(JSONObject json) {
        FrameTimings stats = uplinkStats;
        int seq = json.optInt("seq", -1);
        String record = json.optString("record_id", "");
        long clientMs = json.optLong("client_ts_ms", 0L);
        long serverMs = json.optLong("server_received_ms", 0L);
        long received = json.optLong("received_frames", 0L);
        long now = System.currentTimeMillis();
        String message;
        synchronized (stats) {
            message = "audio_call uplink platform=android phase=server_ack seq=" + seq + " record=" + HttpDiagnostics.getTypeName(record)
                    + " client_frame_wall_ms=" + clientMs + " server_received_wall_ms=" + serverMs
                    + " client_ack_wall_ms=" + now
                    + " ack_round_trip_from_frame_ms=" + (clientMs > 0L ? Math.max(0L, now - clientMs) : -1L)
                    + " server_receive_clock_delta_ms=" + (clientMs > 0L && serverMs > 0L ? serverMs - clientMs : -1L)
                    + " received_frames=" + received + " server_ack=true";
        }
        host.log.info(message);
    }

    /**
     * Builds a TranslationResult from a translation event. The event is logged even when its text
     * is blank, but blank text is not delivered. A missing segment id falls back to the latest
     * final ASR segment, and a missing target language falls back to the request's.
     */
    public final void handleTranslation(JSONObject json) {
        String translatedText = json.optString("translated_text", "");
        boolean isPartial = json.optBoolean("partial", false);
        host.log.info("voice_translate translation event partial=" + isPartial + " translated_len=" + translatedText.length() + " seg=" + json.opt("segment_id"));
        String recordId = VoiceTranslateProvider.asTrimmedText(json.opt("record_id"));
        if (TokenResolver.isBlank(translatedText)) return;
        String rawSegmentId = VoiceTranslateProvider.asTrimmedString(json.opt("segment_id"));
        String segmentId = VoiceTranslateProvider.isBlankValue(rawSegmentId) ? partialSegmentId : rawSegmentId;
        long recordStartMs = VoiceTranslateProvider.toLong(json.opt("record_start_ms"));
        long recordEndMs = VoiceTranslateProvider.toLong(json.opt("record_end_ms"));
        LanguageCode sourceLang = VoiceTranslateProvider.parseLanguage(json.optString("source_lang", null), null);
        LanguageCode targetLang = VoiceTranslateProvider.parseLanguage(json.optString("target_lang", null), request.getTargetLanguage());
        TranscriptAlternative alternative = new TranscriptAlternative(translatedText, 1.0f, sourceLang);
        LanguageCode payloadLang = targetLang == null ? request.getTargetLanguage() : targetLang;
        ai.obdanix.protocol.TranslationResult payload = new ai.obdanix.protocol.TranslationResult(payloadLang, List.of(alternative), isPartial);
        String sourceText = json.optString("source_text", "");
        boolean llmCorrected = json.optBoolean("llm_corrected", false);
        TranslationResult result = new TranslationResult(payload, isPartial, sourceLang, targetLang, segmentId, recordStartMs, recordEndMs, sourceText, translatedText, recordId, llmCorrected);
        host.log.info("voice_translate translation partial=" + isPartial + " record=" + recordId + " seg=" + segmentId + " len=" + translatedText.length() + " " + sourceLang + "->" + targetLang);
        // These are recorded before delivery so that tts_start and segment_end events can reuse
        // them when they lack ids; placeholder record ids do not overwrite lastRecordId.
        lastTranslatedSegmentId = segmentId;
        if (!VoiceTranslateProvider.isPlaceholderId(recordId)) lastRecordId = recordId;
        listener.onTranslation(result);
    }

    /**
     * Delivers the TTS audio collected for a segment. A missing segment id falls back to the last
     * TTS segment, then to the last translated one, and the event is ignored if both are blank.
     * The entry is removed whether or not it held audio, and an empty or missing entry only resets
     * lastSegmentId.
     */
    public final void handleSegmentEnd(JSONObject json) {
        String segmentId = VoiceTranslateProvider.asTrimmedString(json.opt("segment_id"));
        if (VoiceTranslateProvider.isBlankValue(segmentId)) segmentId = lastSegmentId;
        if (VoiceTranslateProvider.isBlankValue(segmentId)) segmentId = lastTranslatedSegmentId;
        if (VoiceTranslateProvider.isBlankValue(segmentId)) return;

        AudioSession session = segments.remove(segmentId);
        if (session == null || session.buffer.isEmpty()) {
            lastSegmentId = "";
            return;
        }
        // The buffer is copied, so the delivered sequence does not change if the AudioSession
        // object is reused later.
        AudioSequence audio = new AudioSequence(new ArrayList<>(session.buffer), session.format);
        listener.onTextEventWithId(session.streamId, segmentId, audio);
        // lastSegmentId is cleared only when it names this segment, so a newer tts_start that
        // arrived meanwhile keeps its fallback.
        if (Objects.equals(lastSegmentId, segmentId)) {
            lastSegmentId = "";
        }
    }

    /**
     * Prepares to receive TTS audio for a segment. The segment falls back to the last translated
     * segment, then to "0"; the record id falls back to lastRecordId, then to the current record,
     * then to an empty string. Format fields default to opus, 16000 Hz, 1 channel and 20 ms
     * frames, and each number is clamped to at least 1.
     */
    public final void handleTtsStart(JSONObject json) {
        JSONObject format = json.optJSONObject("format");
        String segmentId = VoiceTranslateProvider.asTrimmedString(json.opt("segment_id"));
        if (VoiceTranslateProvider.isBlankValue(segmentId)) {
            segmentId = lastTranslatedSegmentId;
        }
        if (VoiceTranslateProvider.isBlankValue(segmentId)) {
            segmentId = "0";
        }
        String recordId = VoiceTranslateProvider.asTrimmedText(json.opt("record_id"));
        if (VoiceTranslateProvider.isPlaceholderId(recordId)) recordId = lastRecordId;
        if (VoiceTranslateProvider.isPlaceholderId(recordId)) recordId = VoiceTranslateProvider.trimToNull(this.recordId);
        if (recordId == null) recordId = "";
        String codec = format == null ? "opus" : VoiceTranslateProvider.normalizeCodec(format.optString("codec", "opus"));
        int sr = format == null ? 16000 : Math.max(1, format.optInt("sample_rate", 16000));
        int ch = format == null ? 1 : Math.max(1, format.optInt("channels", 1));
        int frameMs = format == null ? 20 : Math.max(1, format.optInt("frame_ms", 20));
        AudioFormat2 sdkFormat = VoiceTranslateProvider.audioFormat(codec);

        // An existing entry for the same segment is reset rather than replaced, so a repeated
        // tts_start restarts that segment's buffer and format.
        AudioSession session = segments.computeIfAbsent(segmentId, ignored -> new AudioSession());
        AudioSession.reset(session, recordId, codec, new AudioSpec(sr, ch, sdkFormat));
        if ("opus".equals(codec)) {
            try {
                // Only Opus streams get a decoder. If creating it fails, the error is reported and
                // the method returns before lastSegmentId is set or the listener is told.
                session.decoder = new OpusDecoder(sr, ch);
            } catch (OpusException e) {
                VoiceTranslateProvider.reportError(listener, e);
                return;
            }
        }
        lastSegmentId = segmentId;

        TtsFormat fmt = new TtsFormat(codec, sr, ch, frameMs);
        host.log.info("voice_translate tts_start record=" + recordId + " seg=" + segmentId + " " + fmt);
        listener.onTtsAudioWithId(recordId, segmentId, fmt);
    }

    /**
     * Converts a server config echo into a VoiceTranslateConfigUpdate, accepting the nested and
     * the flat shape for every flag. The listener is called only if at least one flag was present.
     */
    public final void handleConfig(JSONObject json) {
        Boolean translateEnabled = readFlag("translate", "translate_enabled", json);
        Boolean ttsEnabled = readFlag("tts", "tts_enabled", json);
        Boolean llmEnabled = readFlag("llm_correction", "llm_correction_enabled", json);
        JSONObject ttsJson = json.optJSONObject("tts");
        Boolean ttsClone = ttsJson != null && ttsJson.has("clone")
                ? Boolean.valueOf(ttsJson.optBoolean("clone", false))
                : (json.has("tts_clone") ? Boolean.valueOf(json.optBoolean("tts_clone", false)) : null);
        VoiceTranslateConfigUpdate update = new VoiceTranslateConfigUpdate(
                translateEnabled,
                ttsEnabled,
                llmEnabled,
                ttsClone);
        host.log.info("voice_translate config_updated " + update);
        if (!update.isEmpty()) {
            listener.onConfigUpdate(update);
        }
    }

    /**
     * The user-facing message combines message and detail, for example "Bad audio - codec"; the
     * full JSON is logged separately.
     */
    public final void handleServerError(JSONObject json) {
        String msg = json.optString("message", "Unknown error");
        String detail = json.optString("detail", null);
        if (detail != null && !detail.isBlank()) msg = msg + " - " + detail;
        host.log.error("voice_translate server_error payload=" + json);
        listener.onErrorKind(new IllegalStateException(msg), ErrorKind.SERVER);
    }

    /**
     * Encodes into a 4000-byte scratch array and returns a copy trimmed to the encoded length. A
     * result of zero or less becomes an OpusException.
     */
    public final byte[] encodeOpus(short[] frame) throws OpusException {
        int cap = 4000;
        byte[] out = new byte[cap];
        int n = encoder.encode(frame, 0, frame.length, out, 0, cap);
        if (n <= 0) throw new OpusException("opus encode failed: " + n);
        byte[] r = new byte[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    /**
     * Encodes one PCM frame and sends it with a binary header. Ordinary tasks go straight to
     * enqueueFrame; the call task is paced one frame duration apart. The sequence number is taken
     * before encoding, so a frame dropped by an encoder failure leaves a gap in the numbering.
     */
    public final void encodeAndSend(byte[] pcm) {
        if (pcm.length == 0 || closed.get()) return;
        short[] samples = OpusCodec.toShorts(pcm);
        int currentFrame = frameSeq.getAndIncrement();
        long timestamp = System.currentTimeMillis();
        long monotonicNanos = System.nanoTime();
        FrameTimer clock = frameClock;
        long monotonicMs = TimeUnit.NANOSECONDS.toMillis(monotonicNanos);
        long media;
        synchronized (clock) {
            // Media time example at 20 ms frames: with base T the first frame gets T and base
            // becomes T+20, and the next frame gets T+20. If capture pauses 800 ms, then gap 800 >
            // 500 and wall time has passed base, so the frame is stamped with the current wall
            // time and the gap is logged once.
            if (clock.baseTimeMs <= 0L) {
                clock.baseTimeMs = timestamp;
            }
            clock.elapsedMs = 0L;
            long lastCapture = clock.lastFrameMs;
            if (lastCapture > 0L) {
                long gap = monotonicMs - lastCapture;
                // Re-anchor the media clock to wall time after a capture gap over 500 ms.
                if (gap > 500L && timestamp > clock.baseTimeMs) {
                    clock.elapsedMs = gap;
                    clock.baseTimeMs = timestamp;
                }
            }
            clock.lastFrameMs = monotonicMs;
            media = clock.baseTimeMs;
            clock.baseTimeMs = clock.frameDurationMs + media;
        }
        long capGap;
        // The gap is read and cleared under the clock's lock so that only the frame that caused
        // the re-anchor logs it.
        synchronized (clock) {
            capGap = clock.elapsedMs;
            clock.elapsedMs = 0L;
        }
        boolean phoneCall = request.getTask() != null && "audio_video_call".equalsIgnoreCase(request.getTask().trim());
        if (!phoneCall) monotonicNanos = 0L;
        String rid = VoiceTranslateProvider.trimToNull(recordId);
        if (firstFrameMs <= 0L) {
            firstFrameMs = timestamp;
            host.log.info("voice_translate first_audio_frame_generated ts_ms=" + timestamp + " seq=" + currentFrame + " record=" + (rid == null ? "" : rid) + " asr_once=" + asrOnce);
        }
        lastFrameMs = timestamp;
        host.log.debug("voice_translate audio_frame_generated ts_ms=" + timestamp + " media_ts_ms=" + media + " seq=" + currentFrame + " record=" + (rid == null ? "" : rid) + " asr_once=" + asrOnce + " pcm_bytes=" + pcm.length);
        if (capGap > 0L) host.log.info("voice_translate audio_media_clock_reanchored capture_gap_ms=" + capGap + " ts_ms=" + timestamp + " media_ts_ms=" + media + " seq=" + currentFrame + " record=" + (rid == null ? "" : rid));
        byte[] encoded;
        try {
            encoded = encodeOpus(samples);
        } catch (OpusException error) {
            VoiceTranslateProvider.reportError(listener, error);
            return;
        } catch (AssertionError rawEncoderFailure) {
            long total = assertCount + 1L;
            assertCount = total;
            long timestamp2 = System.currentTimeMillis();
            // Log the first failure, then at most once per second.
            if (total == 1L || timestamp2 - lastAssertLogMs >= 1000L) {
                lastAssertLogMs = timestamp2;
                String cause = rawEncoderFailure.getClass().getSimpleName();
                String causeMsg = rawEncoderFailure.getMessage() == null ? "" : rawEncoderFailure.getMessage();
                host.log.warn("voice_translate opus_encoder_assert_dropped total=" + total + " cause=" + cause + ": " + causeMsg);
                if (total == 1L) {
                    StringBuilder stack = new StringBuilder();
                    for (StackTraceElement frame : rawEncoderFailure.getStackTrace()) {
                        if (stack.length() > 0) stack.append(" | ");
                        stack.append(frame.getClassName()).append('.').append(frame.getMethodName()).append(':').append(frame.getLineNumber());
                    }
                    host.log.warn("voice_translate opus_encoder_assert_stack first_occurrence stack=" + stack);
                }
            }
            return;
        }
        long encodeStart = phoneCall ? System.nanoTime() : 0L;
        // The record id is embedded only when it is 1 to 255 UTF-8 bytes, so its length fits in
        // one byte. Example: id "abc" with 50 encoded bytes gives 2 + 3 + 13 + 50 = 68 bytes,
        // starting with flag 0x80.
        byte[] ridBytes = rid == null ? null : rid.getBytes(StandardCharsets.UTF_8);
        boolean supported = ridBytes != null && ridBytes.length > 0 && ridBytes.length <= 255;
        // Header: flag byte, 4-byte sequence, 8-byte media timestamp, then the optional record id.
        int capacity = (supported ? 2 + ridBytes.length : 0) + 13 + encoded.length;
        ByteBuffer out = ByteBuffer.allocate(capacity).order(ByteOrder.BIG_ENDIAN);
        out.put(supported ? (byte) 0x80 : 0);
        out.putInt(currentFrame);
        out.putLong(media);
        if (supported) {
            // Bytes after the 13-byte fixed header when the flag is set: a type byte of 1, the id
            // length, then the id bytes.
            out.put((byte) 1);
            out.put((byte) ridBytes.length);
            out.put(ridBytes);
        }
        out.put(encoded);
        PlaybackState playback = phoneCall
                ? new PlaybackState(currentFrame, rid, timestamp, monotonicNanos, encodeStart, System.nanoTime())
                : null;
        ByteString handle = ByteString.of(out.array());
        // Runs after OkHttp accepts the frame; it receives the frame's time, sequence, record id
        // and encoded bytes.
        Runnable onDone = new RecordingStopTask(this, timestamp, currentFrame, rid, encoded);
        if (handle.size() == 0) return;
        PendingRequest frame = new PendingRequest(null, handle, onDone);
        frame.state = playback;
        String task = request == null ? null : request.getTask();
        if (task == null || !"audio_video_call".equalsIgnoreCase(task.trim())) {
            enqueueFrame(frame);
            return;
        }
        if (!closed.get()) {
            synchronized (scheduleLock) {
                if (closed.get()) return;
                ScheduledThreadPoolExecutor paceExecutor = this.paceExecutor;
                if (paceExecutor == null || paceExecutor.isShutdown()) {
                    paceExecutor = new ScheduledThreadPoolExecutor(1);
                    this.paceExecutor = paceExecutor;
                }
                // Calls pace frames one frame duration apart.
                long now = System.nanoTime();
                long step = TimeUnit.MILLISECONDS.toNanos(VoiceTranslateProvider.frameMs(request));
                // Pacing example at 20 ms: the first frame at time N is due at once and sets the
                // next deadline to N+20 ms; a frame encoded at N+1 ms is then delayed 19 ms. After
                // an idle spell, max(now, ...) keeps old deadlines from causing a burst.
                long due = Math.max(now, nextFrameDueNanos);
                nextFrameDueNanos = due + step;
                scheduledFrames++;
                paceExecutor.schedule(new NativeTask(this, frame, 23), Math.max(0L, due - now), TimeUnit.NANOSECONDS);
            }
        }
    }

    /**
     * Bytes per frame at 16 kHz, 16-bit mono: 20 ms gives 320 samples, which is 640 bytes, and 60
     * ms gives 1920 bytes.
     */
    public final int frameBytes() {
        return VoiceTranslateProvider.frameMs(request) * 16000 / 1000 * 2;
    }

    /**
     * Sends every whole frame at the front of the buffer, shifting the rest down each time. With
     * allowPartial, the leftover is padded or discarded and the buffer ends empty. Example at
     * 640-byte frames with minBytes 160: 1000 bytes send one frame plus a padded 360-byte tail,
     * while 740 bytes send one frame and discard the 100-byte tail.
     */
    public final void flushPcm(int minBytes, boolean allowPartial) {
        synchronized (pcmBuffer) {
            int frameSize = frameBytes();
            while (pcmLength >= frameSize) {
                byte[] frame = new byte[frameSize];
                System.arraycopy(pcmBuffer, 0, frame, 0, frameSize);
                int remaining = pcmLength - frameSize;
                if (remaining > 0) System.arraycopy(pcmBuffer, frameSize, pcmBuffer, 0, remaining);
                pcmLength = remaining;
                // Encoding and sending happen while pcmBuffer's lock is held, so a concurrent
                // sendAudioRange waits until these frames are queued or scheduled.
                encodeAndSend(frame);
            }
            if (allowPartial && pcmLength > 0) {
                if (pcmLength >= minBytes) {
                    // The tail is zero-padded to a full frame.
                    byte[] tail = new byte[frameSize];
                    System.arraycopy(pcmBuffer, 0, tail, 0, pcmLength);
                    encodeAndSend(tail);
                } else {
                    host.log.debug("voice_translate tail_pcm_discarded bytes=" + pcmLength
                            + " min_bytes=" + minBytes + " asr_once=" + asrOnce + " record=" + (recordId == null ? "" : recordId));
                }
                pcmLength = 0;
            }
        }
    }

    /**
     * Discards up to bytesToDrop of the oldest buffered bytes and shifts the rest to the front. It
     * takes no lock itself and is called from inside sendAudioRange's synchronized block. Example:
     * 1000 buffered bytes with 640 dropped leave 360.
     */
    public final void dropPreRecordPcm(int bytesToDrop) {
        if (bytesToDrop <= 0 || pcmLength <= 0) return;
        int drop = Math.min(bytesToDrop, pcmLength);
        int remaining = pcmLength - drop;
        if (remaining > 0) System.arraycopy(pcmBuffer, drop, pcmBuffer, 0, remaining);
        pcmLength = remaining;
        host.log.debug("voice_translate pre_record_start_pcm_drop bytes=" + drop
                + " remaining=" + remaining + " record=" + (recordId == null ? "" : recordId));
    }
}
