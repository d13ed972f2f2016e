/*
 * Runs one real-time voice chat session over an OkHttp WebSocket. Caller PCM goes into pcmBuffer,
 * is cut into 640-byte frames by flushAudio, and is Opus-encoded and given a header by
 * sendAudioFrame. These frames and the JSON control messages all go through dispatchOutbound,
 * which sends at once when socketOpen is set and otherwise queues them for flushPending. The
 * handle* methods turn incoming JSON into listener events. connect resets all per-connection state
 * under a new connectionId; close and handleFailure each end the session for good and share
 * closeNotified, so onComplete fires at most once.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import okio.ByteString;
import android.util.Base64;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusApplication;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusEncoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;


import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import ai.obdanix.live.BotMessageEvent;
import ai.obdanix.live.ChatListener;
import ai.obdanix.live.ContextSettings;
import ai.obdanix.live.DocumentSupport;
import ai.obdanix.live.FunctionCallEvent;
import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.RecognitionIntent;
import ai.obdanix.live.SessionConfig;
import ai.obdanix.live.TranscriptEvent;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;

/**
 * The session shares two locks: queueLock orders the socket sends against the pending queue, and
 * pcmBuffer guards itself together with bufferedLength.
 */
public final class MultimodalChatSession implements RealtimeSession {
    public final MultimodalChatProvider client;
    public volatile SessionConfig request;
    public final ChatListener listener;
    public volatile WebSocket socket;
    /**
     * Held while checking socketOpen and sending in dispatchOutbound and while draining in
     * flushPending, so a queued frame cannot be overtaken by a newer direct send.
     */
    public final Object queueLock = new Object();

    /**
     * Holds up to six 640-byte frames (3840 bytes); it also serves as the lock for bufferedLength.
     */
    public final byte[] pcmBuffer = new byte[3840];
    public int bufferedLength;

    /**
     * Outgoing frames wait here while the socket is not yet open; dispatchOutbound caps the queue
     * at 120 entries.
     */
    public final ArrayDeque<ClientFrame> pendingMessages = new ArrayDeque<>();
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Set by whichever of close or handleFailure gets there first, so listener.onComplete runs at
     * most once.
     */
    public final AtomicBoolean closeNotified = new AtomicBoolean(false);
    /**
     * Sequence number written into each audio frame header; connect resets it to 0.
     */
    public final AtomicInteger sequence = new AtomicInteger(0);

    /**
     * Only ever incremented by connect; its value is copied into connectionId and handed to the
     * socket listener and timers of that connection.
     */
    public final AtomicInteger connectionCounter = new AtomicInteger(0);

    public final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    public volatile boolean socketOpen = false;
    public volatile String url = "";
    public volatile ContextSettings session = new ContextSettings("", false, 0);
    public volatile boolean startSent = false;

    public volatile int connectionId = 0;
    public volatile boolean initialized = false;
    public volatile int pendingSends = 0;
    public volatile int pendingFrames = 0;
    public AudioStreamFormat audioDecoderFormat;
    public volatile ScheduledFuture connectTimer;
    public volatile ScheduledFuture sessionStartTimer;
    public volatile ScheduledFuture inactivityTimer;
    /**
     * Encodes 16 kHz mono audio, so each 640-byte frame is 320 16-bit samples, or 20 ms of sound.
     */
    public final OpusEncoder encoder;

    public MultimodalChatSession(MultimodalChatProvider client, SessionConfig request, ChatListener listener) throws OpusException {
        this.client = client;
        this.request = request;
        this.listener = listener;
        // Creating the encoder can throw OpusException, which leaves the constructor and means no
        // session is created.
        this.encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
    }

    /**
     * Sends the queued frames oldest first while holding queueLock. It stops at the first send the
     * socket rejects and hands that error to handleFailure; any frames after it stay in the queue.
     */
    public static void flushPending(MultimodalChatSession session, WebSocket socket) {
        synchronized (session.queueLock) {
            while (!session.pendingMessages.isEmpty()) {
                ClientFrame frame = session.pendingMessages.poll();
                if (frame != null) {
                    boolean isProvideContext = ClientFrame.isProvideContext(frame);
                    if (isProvideContext) {
                        session.client.log.info("multimodal_chat context outbound flush pending_after_poll="
                                + session.pendingMessages.size() + " connection_id=" + session.connectionId);
                    } else if (frame.binary == null) {
                        session.client.log.debug("multimodal_chat flush queued message=" + ClientFrame.describe(frame));
                    }
                    boolean accepted;
                    if (frame.text != null) {
                        accepted = socket.send(frame.text);
                    } else if (frame.binary != null) {
                        accepted = socket.send(frame.binary);
                    } else {
                        // A frame with neither text nor binary sends nothing but counts as
                        // accepted, so draining goes on.
                        accepted = true;
                    }
                    if (isProvideContext) {
                        session.client.log.info("multimodal_chat context outbound flush result accepted=" + accepted
                                + " connection_id=" + session.connectionId);
                    }
                    if (!accepted) {
                        session.handleFailure(new IllegalStateException("multimodal_chat queued send rejected: " + ClientFrame.describe(frame)));
                        return;
                    }
                }
            }
        }
    }

    /**
     * The arguments field becomes a string in one of three ways: null or JSON null gives "", an
     * object or array gives its JSON text, and anything else goes through String.valueOf (for
     * example 5 gives "5"). The event is passed to listener.onWarning.
     */
    public final void handleFunctionCall(JSONObject json) {
        String name = json.optString("name", "");
        Object argsObj = json.opt("arguments");
        String args;
        if (argsObj == null || JSONObject.NULL.equals(argsObj)) {
            args = "";
        } else if (argsObj instanceof JSONObject || argsObj instanceof JSONArray) {
            args = argsObj.toString();
        } else {
            args = String.valueOf(argsObj);
        }
        FunctionCallEvent event = new FunctionCallEvent(name, args, MultimodalChatProvider.typeOrDefault(json, "function_call"),
                MultimodalChatProvider.optTrimmedString(json.opt("segment_id")), MultimodalChatProvider.optLongValue(json.opt("ts_ms"), 0));
        listener.onWarning(event);
    }

    /**
     * Builds one error message from whichever of code, message and detail are non-blank after
     * trimming. For example, code "E1", message "bad" and detail "x" give "code=E1: bad - x"; code
     * alone gives "code=E1"; with no code, message and detail give "bad - x".
     */
    public final void handleError(JSONObject json) {
        String code = MultimodalChatProvider.trimToNull(json.optString("code", null));
        String message = MultimodalChatProvider.trimToNull(json.optString("message", null));
        String detail = MultimodalChatProvider.trimToNull(json.optString("detail", null));
        // If all three are blank, a fixed generic message is reported instead.
        if (code == null && message == null && detail == null) {
            listener.onError(new IllegalStateException("Acme multimodal_chat returned error"));
            return;
        }
        if (code != null) {
            String suffix = message == null ? "" : ": ".concat(message);
            String withDetail = detail != null ? suffix + " - " + detail : suffix;
            listener.onError(new IllegalStateException("code=" + code + withDetail));
            return;
        }
        if (message == null) {
            listener.onError(new IllegalStateException(detail));
            return;
        }
        if (detail == null) {
            listener.onError(new IllegalStateException(message));
            return;
        }
        listener.onError(new IllegalStateException(message + " - " + detail));
    }

    /**
     * Replaces the whole ContextSettings that isResponding, getEventCount and getSessionId read.
     * It also cancels the session-start timer, since the server has now answered.
     */
    public final void handleSessionCreated(JSONObject json) {
        String sid = json.optString("session_id", "");
        boolean resumed = json.optBoolean("resumed", false);
        int historyRounds = MultimodalChatProvider.optIntValue(json.opt("history_rounds"), 0);
        session = new ContextSettings(sid, resumed, historyRounds);
        cancelTask(sessionStartTimer);
        listener.onUsage(session);
    }

    /**
     * A missing format object still yields a stream format: the codec is normalized from null and
     * the sample rate falls back to the configured one.
     */
    public final void handleAudioFormat(JSONObject json) {
        JSONObject format = json.optJSONObject("format");
        String codec = MultimodalChatProvider.normalizeFormat(format == null ? null : format.optString("codec", null));
        Object sampleRateObj = format == null ? null : format.opt("sample_rate");
        int sampleRate = MultimodalChatProvider.optIntValue(sampleRateObj, request.getSampleRate());
        // A channel count of 0 or below is raised to 1.
        int channels = Math.max(1, MultimodalChatProvider.optIntValue(format == null ? null : format.opt("channels"), 1));
        // AudioStreamFormat can throw IllegalStateException here if an Opus decoder cannot be
        // created; this method does not catch it.
        audioDecoderFormat = new AudioStreamFormat(codec, sampleRate, channels);
    }

    /**
     * Blank text drops the message. Missing numeric fields default to 0 and a missing is_last
     * counts as false; the result goes to listener.onMetadata.
     */
    public final void handleTtsText(JSONObject json) {
        String text = MultimodalChatProvider.nullIfBlank(json.optString("text", null));
        if (text == null) return;
        int offset = MultimodalChatProvider.optIntValue(json.opt("audio_offset_ms"), 0);
        int seq = MultimodalChatProvider.optIntValue(json.opt("index"), 0);
        boolean isFinal = json.optBoolean("is_last", false);
        String type = MultimodalChatProvider.typeOrDefault(json, "tts_text");
        String sid = MultimodalChatProvider.optTrimmedString(json.opt("segment_id"));
        String tid = MultimodalChatProvider.optTrimmedString(json.opt("text_segment_id"));
        long ts = MultimodalChatProvider.optLongValue(json.opt("ts_ms"), 0);
        RecognitionIntent intent = new RecognitionIntent(text, offset, seq, isFinal, type, sid, tid, ts);
        listener.onMetadata(intent);
    }

    /**
     * Wraps the text in a single segment with zero start and end times and confidence 1.0, and
     * sets the result's final flag to !partial. Partial results go to onStreamEnd and final ones
     * to onStreamStart.
     */
    public final void handleAsrResult(JSONObject json, boolean partial) {
        String text = MultimodalChatProvider.trimToNull(json.optString("text", null));
        if (text == null) return;
        LanguageCode lang = MultimodalChatProvider.parseLanguage(json.optString("lang", null));
        TranscriptSegment seg = new TranscriptSegment(text, 0L, 0L, null, 1.0f);
        List<TranscriptSegment> segs = Collections.unmodifiableList(new ArrayList(Collections.singletonList(seg)));
        TranscriptionResult2 result = new TranscriptionResult2(segs, !partial);
        String type = MultimodalChatProvider.typeOrDefault(json, partial ? "asr_partial" : "asr_final");
        String sid = MultimodalChatProvider.optTrimmedString(json.opt("segment_id"));
        String speaker = MultimodalChatProvider.emptyIfBlank(json.optString("speaker", null));
        String emotion = MultimodalChatProvider.emptyIfBlank(json.optString("emotion", null));
        String gender = MultimodalChatProvider.emptyIfBlank(json.optString("gender", null));
        long ts = MultimodalChatProvider.optLongValue(json.opt("ts_ms"), 0);
        TranscriptEvent event = new TranscriptEvent(result, partial, lang, type, sid, speaker, emotion, gender, ts);
        if (partial) listener.onStreamEnd(event);
        else listener.onStreamStart(event);
    }

    /**
     * Blank text is dropped; otherwise a BotMessageEvent is passed to listener.onToolCall.
     */
    public final void handleBotMessage(JSONObject json) {
        String text = MultimodalChatProvider.trimToNull(json.optString("text", null));
        if (text == null) return;
        String type = MultimodalChatProvider.typeOrDefault(json, "bot_message");
        String role = MultimodalChatProvider.emptyIfBlank(json.optString("role", null));
        String sid = MultimodalChatProvider.optTrimmedString(json.opt("segment_id"));
        long ts = MultimodalChatProvider.optLongValue(json.opt("ts_ms"), 0);
        BotMessageEvent msg = new BotMessageEvent(text, type, role, sid, ts);
        listener.onToolCall(msg);
    }

    public final void sendEvent(String eventType) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", eventType);
            json.put("ts_ms", System.currentTimeMillis());
            // When input transcription is on, only the record_start and record_stop events carry
            // asr_once=true.
            if (request.isTranscribeInput() && ("record_start".equals(eventType) || "record_stop".equals(eventType))) {
                json.put("asr_once", true);
            }
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        sendJson(json);
    }

    /**
     * Serializes the JSON and queues or sends it as a text frame; an all-whitespace result is
     * never sent.
     */
    public final void sendJson(JSONObject json) {
        client.log.debug("multimodal_chat send payload=" + MultimodalChatProvider.describeJson(json));
        String text = json.toString();
        if (!isBlankText(text)) dispatchOutbound(new ClientFrame(null, text));
    }

    /**
     * Frames are dropped with a warning when there is no socket or the session is closed.
     * Otherwise they are sent now if socketOpen is set, or else queued. A rejected send calls
     * handleFailure, which closes the session.
     */
    public final void dispatchOutbound(ClientFrame frame) {
        WebSocket currentSocket = socket;
        boolean isProvideContext = ClientFrame.isProvideContext(frame);
        boolean accepted = true;
        if (isProvideContext) {
            client.log.info("multimodal_chat context outbound attempt message=" + ClientFrame.describe(frame)
                    + " closed=" + closed.get() + " socket_present=" + (currentSocket != null)
                    + " socket_open=" + socketOpen + " connection_id=" + connectionId);
        }
        if (currentSocket == null || closed.get()) {
            client.log.warn("multimodal_chat drop outbound message=" + ClientFrame.describe(frame));
            return;
        }
        synchronized (queueLock) {
            if (socketOpen) {
                if (frame.binary == null) {
                    client.log.debug("multimodal_chat send outbound message=" + ClientFrame.describe(frame));
                }
                if (frame.text != null) {
                    accepted = currentSocket.send(frame.text);
                } else if (frame.binary != null) {
                    accepted = currentSocket.send(frame.binary);
                }
                if (isProvideContext) {
                    client.log.info("multimodal_chat context outbound result accepted=" + accepted
                            + " socket_open=" + socketOpen + " connection_id=" + connectionId);
                }
                if (!accepted) {
                    handleFailure(new IllegalStateException("multimodal_chat outbound send rejected: " + ClientFrame.describe(frame)));
                }
                return;
            } else {
                // Once 120 frames are queued, the oldest is thrown away to make room, so a long
                // wait for the connection loses the earliest audio or messages first.
                if (pendingMessages.size() >= 120) {
                    pendingMessages.poll();
                }
                pendingMessages.add(frame);
                if (isProvideContext) {
                    client.log.info("multimodal_chat context outbound queued pending=" + pendingMessages.size()
                            + " connection_id=" + connectionId);
                } else if (frame.binary == null) {
                    client.log.debug("multimodal_chat queue outbound message=" + ClientFrame.describe(frame)
                            + " pending=" + pendingMessages.size());
                }
                return;
            }
        }
    }

    /**
     * Encodes one frame and sends it as a binary message. An encoder error or a non-positive
     * length goes to listener.onError, and the frame is dropped.
     */
    public final void sendAudioFrame(byte[] pcmData) {
        if (pcmData.length == 0 || closed.get()) return;
        short[] shorts = OpusCodec.toShorts(pcmData);
        byte[] encoded;
        try {
            byte[] tempBuffer = new byte[4000];
            // The encoder reads 320 samples; flushAudio always passes 640-byte frames, which hold
            // exactly that many 16-bit samples.
            int encodedLength = encoder.encode(shorts, 0, 320, tempBuffer, 0, 4000);
            if (encodedLength <= 0) throw new OpusException("opus encode failed: " + encodedLength);
            encoded = new byte[encodedLength];
            System.arraycopy(tempBuffer, 0, encoded, 0, encodedLength);
        } catch (OpusException e) {
            listener.onError(e);
            return;
        }
        // header: frame type, sequence number, send timestamp, then the opus payload
        ByteBuffer buf = ByteBuffer.allocate(encoded.length + 13).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0);
        buf.putInt(sequence.getAndIncrement());
        buf.putLong(System.currentTimeMillis());
        buf.put(encoded);
        ByteString frame = ByteString.of(buf.array());
        if (frame.size() != 0) dispatchOutbound(new ClientFrame(frame, null));
    }

    /**
     * Re-arms the idle timer from now, tagged with the current connectionId. A timeout of 0 or
     * less only cancels the old timer and leaves none running.
     */
    public final void resetInactivityTimer() {
        lastActivity.set(System.currentTimeMillis());
        int id = connectionId;
        cancelTask(inactivityTimer);
        int timeoutMs = request.getIdleTimeoutMs();
        if (timeoutMs <= 0) return;
        // The final argument 1 sets this task apart from the connect timer, which uses 0.
        inactivityTimer = client.executor.schedule(new TimeoutTask(this, id, timeoutMs, 1), timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public final boolean isClosed() {
        boolean result;
        result = closed.get() ? true : false;
        return result;
    }

    @Override
    public final boolean isResponding() {
        return session.isEnabled();
    }

    @Override
    public final int getEventCount() {
        return session.getMaxItems();
    }

    @Override
    public final String getSessionId() {
        return session.getScope();
    }

    /**
     * Reports the recording flag, which finishAudio sets and start clears.
     */
    @Override
    public final boolean isConnected() {
        boolean result;
        result = recording.get() ? true : false;
        return result;
    }

    /**
     * Ends recording: only a true-to-false switch of recording goes on. It then pads and sends any
     * partial audio frame, sends record_stop and calls listener.onCancel.
     */
    @Override
    public final void start() {
        if (closed.get() || !recording.compareAndSet(true, false)) return;
        flushAudio(true);
        sendEvent("record_stop");
        listener.onCancel();
    }

    /**
     * Only the first call does the teardown, because of the compare-and-set on closed. It cancels
     * every timer, empties the queue and the PCM buffer, closes the socket with code 1000 and,
     * unless handleFailure has already done so, calls onComplete.
     */
    @Override
    public final void close() {
        SessionConfig cfg = request;
        String mode = cfg == null ? null : cfg.getMode();
        String toolChoice = cfg == null ? null : cfg.getToolChoice();
        client.log.info("session_close_requested service=multimodal_chat request_id=" + MultimodalChatProvider.orDash(mode)
                + " requested_session_id=" + MultimodalChatProvider.orDash(toolChoice) + " server_session_id=" + MultimodalChatProvider.orDash(session.getScope())
                + " connection_id=" + connectionId + " already_closed=" + closed.get()
                + " socket_open=" + socketOpen + " start_sent=" + startSent
                + " recording=" + recording.get() + " caller=" + HttpDiagnostics.callerLocation()
                + " thread=" + HttpDiagnostics.getTypeName(Thread.currentThread().getName()));
        if (!closed.compareAndSet(false, true)) {
            client.log.info("session_close_skipped service=multimodal_chat reason=already_closed connection_id=" + connectionId);
            return;
        }
        cancelTask(connectTimer);
        cancelTask(sessionStartTimer);
        cancelTask(inactivityTimer);
        recording.set(false);
        socketOpen = false;
        synchronized (queueLock) {
            pendingMessages.clear();
        }
        synchronized (pcmBuffer) {
            bufferedLength = 0;
        }
        audioDecoderFormat = null;
        WebSocket socketObj = socket;
        socket = null;
        if (socketObj != null) socketObj.close(1000, "close");
        if (closeNotified.compareAndSet(false, true)) listener.onComplete();
        client.log.info("session_close_complete service=multimodal_chat connection_id=" + connectionId
                + " socket_present=" + (socketObj != null));
    }

    /**
     * A null array throws even when the session is closed or not recording.
     */
    @Override
    public final void sendAudio(byte[] audioData) {
        if (audioData == null) {
            throw new IllegalArgumentException("audioData cannot be null");
        }
        sendAudioRange(audioData, 0, audioData.length);
    }

    @Override
    public final void sendAudioRange(byte[] audioData, int offset, int length) {
        if (audioData == null) {
            throw new IllegalArgumentException("audioData cannot be null");
        }
        if (length <= 0 || !recording.get() || closed.get()) {
            return;
        }
        if (offset < 0 || offset + length > audioData.length) {
            throw new IllegalArgumentException("invalid offset/length for audioData");
        }
        synchronized (pcmBuffer) {
            int remaining = length;
            int readOffset = offset;
            while (remaining > 0) {
                int copy = Math.min(remaining, pcmBuffer.length - bufferedLength);
                System.arraycopy(audioData, readOffset, pcmBuffer, bufferedLength, copy);
                bufferedLength += copy;
                readOffset += copy;
                remaining -= copy;
                if (bufferedLength >= 640) {
                    // flushAudio locks pcmBuffer again; Java locks are reentrant, so this lock is
                    // already held and nothing blocks.
                    flushAudio(false);
                }
                if (remaining > 0 && bufferedLength >= pcmBuffer.length) {
                    flushAudio(false);
                }
            }
        }
    }

    /**
     * Starts recording: only a false-to-true switch of recording goes on. It then sends
     * record_start and calls listener.onOpen.
     */
    @Override
    public final void finishAudio() {
        if (closed.get() || !recording.compareAndSet(false, true)) return;
        sendEvent("record_start");
        listener.onOpen();
    }

    @Override
    public final void sendMedia(byte[] imageData, String mimeType, String prompt) {
        if (closed.get()) return;
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("imageData cannot be null or empty");
        }
        if (isBlankText(mimeType)) {
            throw new IllegalArgumentException("mimeType cannot be blank");
        }
        if (isBlankText(prompt)) {
            throw new IllegalArgumentException("prompt cannot be blank");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "image");
            json.put("prompt", prompt.trim());
            json.put("mime_type", mimeType.trim());
            // Flag 2 is Base64.NO_WRAP, so the encoded image has no line breaks.
            json.put("image_base64", Base64.encodeToString(imageData, 2));
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        sendJson(json);
    }

    @Override
    public final void sendDocumentAs(byte[] docData, String mimeType, String prompt, String name) {
        if (closed.get()) return;
        // The prompt, name and mime type are taken from the request DocumentSupport builds; the
        // base64 body is encoded from the raw docData.
        DocumentSupport.DocumentRequest doc = DocumentSupport.createDocumentRequest(docData, mimeType, prompt, name);
        JSONObject json = new JSONObject();
        try {
            json.put("type", "document");
            json.put("prompt", doc.getPrompt());
            json.put("display_name", doc.getName());
            json.put("mime_type", doc.getMimeType());
            json.put("document_base64", Base64.encodeToString(docData, 2));
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        sendJson(json);
    }

    @Override
    public final void sendToolOutput(String output, String callId) {
        if (closed.get()) return;
        String out = output == null ? "" : output.trim();
        if (out.isEmpty()) return;
        JSONObject json = new JSONObject();
        try {
            json.put("type", "text");
            json.put("text", out);
            if (!TokenResolver.isBlank(callId)) {
                json.put("lang", callId.trim());
            }
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        sendJson(json);
    }

    @Override
    public final void setVoice(String lang) {
        // Passing a null callId means the value is sent as a plain text message with no "lang"
        // key.
        sendToolOutput(lang, null);
    }

    @Override
    public final void setModel(String language) {
        if (closed.get()) return;
        String lang = MultimodalChatProvider.trimToNull(language);
        if (lang == null) return;
        JSONObject json = new JSONObject();
        try {
            json.put("type", "switch_asr_language");
            json.put("language", lang);
            json.put("ts_ms", System.currentTimeMillis());
        } catch (JSONException e) {
            listener.onError(e);
            return;
        }
        sendJson(json);
    }

    @Override
    public final void sendParams(Map params) {
        String messageType = params == null ? null : String.valueOf(params.get("type"));
        boolean provideContext = "provide_context".equals(messageType);
        if (provideContext) {
            client.log.info("multimodal_chat context control requested context_id=" + MultimodalChatProvider.orDash(String.valueOf(params.get("context_id")))
                    + " scope=" + MultimodalChatProvider.orDash(String.valueOf(params.get("scope")))
                    + " closed=" + closed.get() + " socket_present=" + (socket != null)
                    + " socket_open=" + socketOpen + " start_sent=" + startSent
                    + " connection_id=" + connectionId + " session_id=" + MultimodalChatProvider.orDash(session == null ? null : session.getScope()));
        }
        if (closed.get() || params == null || params.isEmpty()) {
            if (provideContext) {
                client.log.warn("multimodal_chat context control dropped before serialization closed=" + closed.get()
                        + " payload_empty=" + (params == null || params.isEmpty()));
            }
            return;
        }
        sendJson(new JSONObject(params));
    }

    @Override
    public final void configure(SessionConfig request) {
        // A null request throws before the closed check, so it throws even on a closed session.
        Objects.requireNonNull(request, "request cannot be null");
        if (closed.get()) return;
        this.request = request;
        // Recording is switched off before reconnecting, so audio sent during the reconnect is
        // ignored until finishAudio is called again.
        recording.set(false);
        listener.onResume();
        try {
            connect(true);
        } catch (Throwable t) {
            // Any error from connect, such as a missing endpoint, goes to handleFailure and so
            // closes the session.
            handleFailure(t);
        }
    }

    /**
     * Every connection gets a new id, the old socket is closed, and all per-connection state is
     * reset before the new socket is made. The new socket stays not open, so outgoing frames queue
     * until socketOpen is set.
     */
    public final void connect(boolean reconfigure) {
        if (closed.get()) return;
        SessionConfig cfg = request;
        String endpoint = client.endpointUrl();
        if (TokenResolver.isBlank(endpoint)) {
            throw new IllegalStateException("Acme multimodal_chat url unavailable");
        }
        String token = client.accessToken();
        if (!TokenResolver.isBlank(token)) {
            // A non-blank access token is trimmed and added to the endpoint; the url field keeps
            // only the redactUrl form, for logging.
            endpoint = TokenResolver.appendToken(endpoint, token.trim());
        }
        url = MultimodalChatProvider.redactUrl(endpoint);
        int id = connectionCounter.incrementAndGet();
        connectionId = id;
        cancelTask(connectTimer);
        cancelTask(sessionStartTimer);
        cancelTask(inactivityTimer);
        WebSocket old = socket;
        if (old != null) {
            try {
                old.close(1000, reconfigure ? "reconfigure" : "replace");
            } catch (Throwable ignored) {
            }
        }
        socketOpen = false;
        startSent = false;
        session = new ContextSettings("", false, 0);
        audioDecoderFormat = null;
        // Audio sequence numbers restart at 0 on each connection.
        sequence.set(0);
        synchronized (queueLock) {
            // Frames queued for the previous connection are thrown away, not carried over.
            pendingMessages.clear();
        }
        synchronized (pcmBuffer) {
            bufferedLength = 0;
        }
        resetInactivityTimer();
        Request request = new Request.Builder().url(endpoint).build();
        client.log.info("ws_connect_begin " + HttpDiagnostics.describeEndpoint("multimodal_chat", endpoint) + " connection_id=" + id
                + " reconnecting=" + reconfigure + " request_id=" + MultimodalChatProvider.orDash(cfg.getMode())
                + " session_id=" + MultimodalChatProvider.orDash(cfg.getToolChoice()) + " " + HttpDiagnostics.describeProxyRoutes(client.httpClient, endpoint));
        // The socket listener gets the id, so it is tied to this connection attempt.
        socket = client.httpClient.newWebSocket(request, new SocketEventListener(this, id, reconfigure, 0));
        cancelTask(connectTimer);
        // this.request is named explicitly because the local variable called request here is the
        // OkHttp Request.
        int connectMs = this.request.getConnectTimeoutMs();
        if (connectMs > 0) {
            connectTimer = client.executor.schedule(new TimeoutTask(this, id, connectMs, 0), connectMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sends every whole 640-byte frame from the front of the buffer and moves the rest to the
     * start. With force, a trailing partial frame is padded with zeros and sent as well. For
     * example, 900 buffered bytes send one frame and leave 260; with force, those 260 go out with
     * 380 zero bytes after them.
     */
    public final void flushAudio(boolean force) {
        synchronized (pcmBuffer) {
            while (bufferedLength >= 640) {
                byte[] frame = new byte[640];
                System.arraycopy(pcmBuffer, 0, frame, 0, frame.length);
                int remaining = bufferedLength - frame.length;
                if (remaining > 0) {
                    System.arraycopy(pcmBuffer, frame.length, pcmBuffer, 0, remaining);
                }
                bufferedLength = remaining;
                sendAudioFrame(frame);
            }
            if (force && bufferedLength > 0) {
                // the trailing partial frame is zero-padded to a full frame
                byte[] frame = new byte[640];
                System.arraycopy(pcmBuffer, 0, frame, 0, bufferedLength);
                bufferedLength = 0;
                sendAudioFrame(frame);
            }
        }
    }

    /**
     * Every failure cancels the timers and reaches listener.onError. Only the first failure that
     * closes the session also cancels the socket and sends onComplete, unless close already has;
     * later failures only report the error.
     */
    public final void handleFailure(Throwable t) {
        cancelTask(connectTimer);
        cancelTask(sessionStartTimer);
        cancelTask(inactivityTimer);
        if (closed.compareAndSet(false, true)) {
            socketOpen = false;
            WebSocket socketObj = socket;
            socket = null;
            if (socketObj != null) {
                try {
                    // cancel drops the socket at once, with no close handshake, unlike close.
                    socketObj.cancel();
                } catch (Throwable ignored) {
                }
            }
            listener.onError(t);
            if (closeNotified.compareAndSet(false, true)) listener.onComplete();
            return;
        }
        listener.onError(t);
    }

    /**
     * cancel(false) does not interrupt a task that is already running; a null task is ignored.
     */
    public static void cancelTask(ScheduledFuture task) {
        if (task != null) task.cancel(false);
    }

    // true for null or when every code point is whitespace
    private static boolean isBlankText(String text) {
        if (text != null) {
            int length = text.length();
            int codePoint;
            // The index moves on by charCount, so a surrogate pair is tested as one code point.
            for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                codePoint = text.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
        }
        return true;
    }
}
