/*
 * Routes the OkHttp WebSocket callbacks of one connection attempt to its owner, which is a
 * MultimodalChatSession when kind is 0 and a VoiceTranslateSession for any other kind. Each
 * listener keeps the connectionId it was built with, and most callbacks compare it with the
 * owner's current connectionId so that sockets from superseded attempts are ignored or closed.
 * When the socket opens, the listener sends a start payload, flushes queued messages and notifies
 * the session listener. Text frames are parsed as JSON and dispatched on their "type" field.
 * Binary audio frames lose a 13-byte header, are Opus-decoded to PCM and are stored per stream;
 * close and failure callbacks clear the owner's socket flags.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.live.ChatListener;
import ai.obdanix.live.ToolOutputEvent;
import app.logging.TaggedLogger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

// Socket listener shared by the multimodal chat session (kind 0) and the voice translate session (any other kind).
final
public  class SocketEventListener extends WebSocketListener {

    /**
     * Picks the branch in every callback: 0 is the chat path and anything else is the translate
     * path. The owner is cast to the matching session type, so a mismatched owner fails with
     * ClassCastException at the first callback.
     */
    public final int kind;
    public final Object owner;
    /**
     * Only changes whether onRetry or onReconnected fires after a later open, and what is written
     * to the logs.
     */
    public final boolean reconnecting;
    /**
     * Snapshot of the owner's connection counter at creation. An owner whose counter has since
     * moved on treats this socket as stale.
     */
    public final int connectionId;

    /**
     * Stores the four values without checking them; the caller must pair kind with the right owner
     * type.
     */
    public SocketEventListener(Object owner, int connectionId, boolean reconnecting, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.connectionId = connectionId;
        this.reconnecting = reconnecting;
    }

    /**
     * Runs once after the handshake succeeds. The start payload must be accepted before startSent
     * is set and before queued messages are flushed.
     */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        switch (kind) {
            // A closed session or a newer connection id means this socket is stale. It is closed
            // with the normal code 1000 and returns before socketOpen, timers or listeners are
            // touched.
            case 0: {  if (((MultimodalChatSession)owner).closed.get() || connectionId != ((MultimodalChatSession)owner).connectionId) {
                    webSocket.close(1000, "stale");
                    return;
                }
                ((MultimodalChatSession)owner).socketOpen = true;
                ((MultimodalChatSession)owner).resetInactivityTimer();
                // The handshake finished, so the connect timeout is cancelled and the inactivity
                // window starts fresh.
                MultimodalChatSession.cancelTask(((MultimodalChatSession)owner).connectTimer);
                ((MultimodalChatSession)owner).client.log
                        .info(new StringBuilder("multimodal_chat connected url=")
                                .append(((MultimodalChatSession)owner).url)
                                .append(" protocol=")
                                .append(MultimodalChatProvider.orDash((response == null) ? null : response.header("Sec-WebSocket-Protocol")))
                                .append(" response=")
                                .append(MultimodalChatProvider.describeResponse(response))
                                .append(" ")
                                .append(HttpDiagnostics.describeTls(response))
                                .toString());
                try {
                    // Building or sending the payload can throw. The catch below turns any
                    // Throwable into handleFailure with the url and a description of the cause.
                    String startPayload = MultimodalChatProvider.buildStartPayload(((MultimodalChatSession)owner).request);
                    ((MultimodalChatSession)owner).client.log
                            .debug("multimodal_chat send start payload=" + MultimodalChatProvider.summarizeMessage(startPayload));
                    // OkHttp's send returns false when the socket is closing or its outgoing
                    // buffer is full. In that case the session fails and startSent stays false.
                    if ((boolean)(!webSocket.send(startPayload))) {
                        ((MultimodalChatSession)owner)
                                .handleFailure(new IllegalStateException("multimodal_chat start payload send rejected: url=" + ((MultimodalChatSession)owner).url));
                        return;
                    }
                    ((MultimodalChatSession)owner).startSent = true;
                    // Any earlier session-start timer is cancelled first, so at most one stays
                    // pending per session.
                    MultimodalChatSession session = (MultimodalChatSession) owner;
                    MultimodalChatSession.cancelTask(session.sessionStartTimer);
                    int timeoutMs = session.request.getReadTimeoutMs();
                    // A read timeout of zero or less disables the start timer. For example, 15000
                    // schedules a TimeoutTask bound to this connectionId 15 seconds from now.
                    if (timeoutMs > 0) {
                        session.sessionStartTimer = session.client.executor
                                .schedule(new TimeoutTask(session, connectionId, timeoutMs, 2), timeoutMs, TimeUnit.MILLISECONDS);
                    }
                    // The flush comes after the start payload so that queued messages reach the
                    // server after it.
                    MultimodalChatSession.flushPending((MultimodalChatSession)owner, webSocket);
                    // The first successful open sets initialized and calls onPause. Later opens
                    // call onRetry only when this listener was created as reconnecting; otherwise
                    // no listener call is made.
                    if (!((MultimodalChatSession)owner).initialized) {
                        ((MultimodalChatSession)owner).initialized = true;
                        ((MultimodalChatSession)owner).listener.onPause();
                    } else if ((boolean)(reconnecting)) {
                        ((MultimodalChatSession)owner).listener.onRetry();
                    }
                } catch (Throwable sendError) {
                    ((MultimodalChatSession)owner)
                            .handleFailure(
                                    new IllegalStateException(
                                            "multimodal_chat start payload failed: url=" + ((MultimodalChatSession)owner).url
                                                    + " cause=" + MultimodalChatProvider.describeThrowable(sendError),
                                            sendError));
                }
            }
                 break;
            // The translate path logs every open, stale ones included, and records the staleness
            // it finds in the log line.
            default: {  VoiceTranslateSession session = (VoiceTranslateSession) owner;
                TaggedLogger logger = session.host.log;
                StringBuilder line = new StringBuilder("ws_open service=voice_translate connection_id=")
                        .append(connectionId)
                        .append(" reconnecting=")
                        .append(reconnecting)
                        .append(" stale=")
                        .append(session.closed.get() || connectionId != session.connectionId)
                        .append(" ")
                        .append(HttpDiagnostics.describeHttpStatus(response))
                        .append(" ")
                        .append(HttpDiagnostics.describeTls(response))
                        .append(" elapsed_ms=");
                // elapsed_ms is now minus connectedAtMs, or -1 when connectedAtMs is 0 or
                // negative. For example, a socket opened 850 ms after connectedAtMs logs 850.
                long startedAt = session.connectedAtMs;
                logger.info(line
                        .append(startedAt > 0L ? System.currentTimeMillis() - startedAt : -1L)
                        .toString());
                // Only the current, unclosed connection may mark the session open and send the
                // start payload.
                if (!session.closed.get() && connectionId == session.connectionId) {
                    session.socketOpen = true;
                    try {
                        // A rejected start payload is thrown here and reported through reportError
                        // in the catch below. The socket is not closed and startSent stays false.
                        if (!webSocket.send(VoiceTranslateSession.logStartConfig(session))) {
                            throw new IllegalStateException("Examplecorp voice translate start payload send failed");
                        }
                        session.startSent = true;
                        session.host.log.info("voice_translate json_wire_send_completed type=start");
                        // Queued messages are flushed only once the start payload has been
                        // accepted.
                        VoiceTranslateSession.flushPending(session, webSocket);
                        // sessionFlag flips from false to true once, so onConnected fires a single
                        // time per session. Later opens fire onReconnected only when reconnecting
                        // is set.
                        if (session.sessionFlag.compareAndSet(false, true)) {
                            session.listener.onConnected();
                        } else if (reconnecting) {
                            session.listener.onReconnected();
                        }
                    } catch (Throwable sendError) {
                        VoiceTranslateProvider.reportError(session.listener, sendError);
                    }
                } else {
                    // A stale socket is closed normally, and any error from close is swallowed
                    // because the socket no longer matters to the session.
                    try {
                        webSocket.close(1000, "stale");
                    } catch (Throwable ignored) {
                    }
                }
            }
                 break;
        }
    }

    /**
     * Handles JSON text frames. On the chat path, every accepted frame first resets the inactivity
     * timer, even one that then fails to parse.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        switch (kind) {
            // Frames from a closed session or an older connection are dropped before any counting
            // or parsing.
            case 0: {  if (((MultimodalChatSession)owner).closed.get() || connectionId != ((MultimodalChatSession)owner).connectionId) {
                    return;
                }
                ((MultimodalChatSession)owner).resetInactivityTimer();
                // Any Throwable from parsing or from a handler is logged with a truncated payload
                // and reported through onError with the full text. The socket stays open
                // afterwards.
                try {
                    JSONObject payload = new JSONObject(text);
                    // A missing "type" becomes "". The counter is raised only after parsing
                    // succeeds, so invalid JSON is not counted; the close summary logs it as
                    // inbound_events.
                    String type = payload.optString("type", "");
                    ((MultimodalChatSession)owner).pendingSends++;
                    ((MultimodalChatSession)owner).client.log
                            .debug(
                                    "multimodal_chat recv event type="
                                            + MultimodalChatProvider.orDash(type)
                                            + " payload="
                                            + MultimodalChatProvider.describeJson(payload));
                    // Every event with a non-blank type is forwarded raw through onFrame before it
                    // is handled by type. ts_ms defaults to 0 when absent.
                    if (!TokenResolver.isBlank(type)) {
                        ((MultimodalChatSession)owner).listener
                                .onFrame(
                                        new ToolOutputEvent(
                                                type,
                                                MultimodalChatProvider.optTrimmedString(payload.opt("segment_id")),
                                                MultimodalChatProvider.optLongValue(payload.opt("ts_ms"), 0),
                                                text));
                    }
                    // An empty type matches no case and only produces the ignore debug line.
                    switch (type) {
                    case "session":
                        ((MultimodalChatSession)owner).handleSessionCreated(payload);
                        break;
                    case "tts_start":
                        ((MultimodalChatSession)owner).handleAudioFormat(payload);
                        break;
                    // The collected audio state is taken and cleared in the same step, so the next
                    // binary frame starts a new state. A sequence is emitted only if at least one
                    // chunk was collected, and it carries a copy of the chunk list.
                    case "tts_end":
                        AudioStreamFormat format = ((MultimodalChatSession)owner).audioDecoderFormat;
                        ((MultimodalChatSession)owner).audioDecoderFormat = null;
                        if (format != null && !format.chunks.isEmpty()) {
                            ((MultimodalChatSession)owner).listener.onChunk(new AudioSequence(new ArrayList<>(format.chunks), format.pcmFormat));
                        }
                        break;
                    // An interrupt throws the collected chunks away without emitting them and
                    // passes the trimmed reason, or null, to onText.
                    case "tts_interrupt":
                        ((MultimodalChatSession)owner).audioDecoderFormat = null;
                        ((MultimodalChatSession)owner).listener
                                .onText(MultimodalChatProvider.trimToNull(payload.optString("reason", null)));
                        break;
                    case "error":
                        ((MultimodalChatSession)owner).handleError(payload);
                        break;
                    case "bot_message":
                        ((MultimodalChatSession)owner).handleBotMessage(payload);
                        break;
                    case "asr_partial":
                        ((MultimodalChatSession)owner).handleAsrResult(payload, true);
                        break;
                    case "asr_final":
                        ((MultimodalChatSession)owner).handleAsrResult(payload, false);
                        break;
                    case "tts_text":
                        ((MultimodalChatSession)owner).handleTtsText(payload);
                        break;
                    case "function_call":
                        ((MultimodalChatSession)owner).handleFunctionCall(payload);
                        break;
                    default:
                        ((MultimodalChatSession)owner).client.log
                                .debug("multimodal_chat ignore event type=" + type);
                        break;
                    }
                } catch (Throwable parseError) {
                    ((MultimodalChatSession)owner).client.log
                            .errorWithThrowable("multimodal_chat recv invalid text payload=" + MultimodalChatProvider.truncateForLog(text), parseError);
                    ((MultimodalChatSession)owner).listener
                            .onError(new IllegalStateException("Parse multimodal_chat message failed: " + text, parseError));
                }
            }
                 break;
            // Text from a closed or stale connection, or blank text, is ignored without logging.
            default: {  VoiceTranslateSession session = (VoiceTranslateSession) owner;
                if (!session.closed.get() && connectionId == session.connectionId && !TokenResolver.isBlank(text)) {
                    try {
                        JSONObject payload = new JSONObject(text);
                        // A missing type becomes "" and falls to the default branch, which only
                        // logs the payload at debug level.
                        switch (payload.optString("type", "")) {
                        case "audio_ack":
                            session.handleServerAck(payload);
                            break;
                        case "asr_partial":
                            session.handleAsrResult(payload, true);
                            break;
                        case "asr_final":
                            session.handleAsrResult(payload, false);
                            break;
                        case "translation":
                            session.handleTranslation(payload);
                            break;
                        case "tts_start":
                            session.handleTtsStart(payload);
                            break;
                        case "tts_end":
                            session.handleSegmentEnd(payload);
                            break;
                        case "config_updated":
                            session.handleConfig(payload);
                            break;
                        case "error":
                            session.handleServerError(payload);
                            break;
                        default:
                            session.host.log.debug("voice_translate event: " + payload);
                            break;
                        }
                    } catch (Exception parseError) {
                        // Payloads longer than 180 characters are cut to the first 180 plus "...".
                        // For example, a 500-character payload is logged as 183 characters. Parse
                        // errors are only logged here and never reach the listener.
                        String preview = text.length() > 180 ? text.substring(0, 180) + "..." : text;
                        session.host.log
                                .warn("voice_translate parse failed: " + parseError.getMessage() + " payload=" + preview);
                    }
                }
            }
                 break;
        }
    }

    /**
     * Handles binary frames that carry TTS audio: the header is stripped, the Opus data is decoded
     * and the PCM is stored as chunks.
     */
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        switch (kind) {
            // Stale or closed connections are dropped before the inactivity timer is reset.
            case 0: {  if (((MultimodalChatSession)owner).closed.get() || connectionId != ((MultimodalChatSession)owner).connectionId) {
                    return;
                }
                ((MultimodalChatSession)owner).resetInactivityTimer();
                // Only frames longer than 13 bytes whose first byte is 1 carry audio.
                if (((MultimodalChatSession)owner).closed.get()
                        || bytes == null
                        || bytes.size() <= 13
                        || bytes.getByte(0) != 1) {
                    return;
                }
                // Everything after the 13-byte header is the encoded frame.
                byte[] opusFrame = bytes.substring(13).toByteArray();
                if (opusFrame.length == 0) {
                    return;
                }
                ((MultimodalChatSession)owner).pendingFrames++;
                // Without current state, for example right after tts_end or tts_interrupt, a new
                // state is created with codec "opus", the request's sample rate and one channel.
                AudioStreamFormat state = ((MultimodalChatSession)owner).audioDecoderFormat;
                if (state == null) {
                    state = new AudioStreamFormat("opus", ((MultimodalChatSession)owner).request.getSampleRate(), 1);
                    ((MultimodalChatSession)owner).audioDecoderFormat = state;
                }
                ChatListener listener = ((MultimodalChatSession)owner).listener;
                String codec = state.codec;
                int sampleRate = state.sampleRate;
                OpusDecoder fallbackDecoder = state.fallbackOpusDecoder;
                int channels = state.channels;
                byte[] pcm = opusFrame;
                // Only codecs other than pcm16 and mp3 are decoded. With those two, the frame
                // bytes are used as PCM unchanged.
                if (!"pcm16".equals(codec) && !"mp3".equals(state.codec)) {
                    OpusDecoder decoder = state.opusDecoder;
                    // Without a decoder, the frame is reported and dropped; the next frame tries
                    // again.
                    if (decoder == null) {
                        listener.onError(new IllegalStateException("Opus decoder not ready"));
                        pcm = null;
                    } else {
                        try {
                            // Frames starting with TOC byte 0x68 are decoded at 48 kHz by the fallback decoder.
                            if (fallbackDecoder != null && pcm.length != 0 && (pcm[0] & 0xff) == 104) {
                                if (!state.workaroundLogged) {
                                    state.workaroundLogged = true;
                                    ((MultimodalChatSession)owner).client.log
                                            .info("multimodal_chat use 48k decode workaround sampleRate=" + sampleRate
                                                    + " channels=" + channels + " toc=0x"
                                                    + Integer.toHexString(pcm[0] & 0xff));
                                }
                                // The fallback output is decoded at 48000 Hz and then resampled by
                                // resampleFrom48k for the same channel count. An empty result
                                // drops the frame.
                                pcm = OpusCodec.resampleFrom48k(OpusCodec.decode(fallbackDecoder, 48000, channels, pcm), channels);
                                if (pcm.length == 0) {
                                    pcm = null;
                                }
                            } else {
                                // Normal frames are decoded at the state's own sample rate and
                                // channel count.
                                pcm = OpusCodec.decode(decoder, sampleRate, channels, pcm);
                                if (pcm.length == 0) {
                                    pcm = null;
                                }
                            }
                        } catch (OpusException decodeError) {
                            // A decode error is reported and only this frame is lost; later frames
                            // are still decoded.
                            listener.onError(decodeError);
                            pcm = null;
                        }
                    }
                }
                if (pcm == null || pcm.length == 0) {
                    return;
                }
                // Chunk positions come from a post-increment, so the first chunk of a state gets 0
                // and the next gets 1. Each chunk is kept for the tts_end sequence and also
                // delivered at once through onConfigure.
                AudioChunk2 chunk = new AudioChunk2(pcm, state.lastChunkTime++, false);
                state.chunks.add(chunk);
                // A concentus OpusException thrown by the listener is passed back to onError
                // instead of escaping the callback.
                try {
                    ((MultimodalChatSession)owner).listener.onConfigure(chunk);
                } catch (io.github.jaredmdobson.concentus.OpusException listenerError) {
                    listener.onError(listenerError);
                }
            }
                 break;
            // Only frames from the current, open connection that are longer than 13 bytes and
            // start with byte 1 are treated as audio.
            default: {  VoiceTranslateSession session = (VoiceTranslateSession) owner;
                if (!session.closed.get() && connectionId == session.connectionId
                        && bytes != null && bytes.size() > 13 && bytes.getByte(0) == 1) {
                    // Audio goes to the current segment, or to the last translated one when there
                    // is no current segment. With neither, the chunk is dropped.
                    String segmentId = session.lastSegmentId;
                    if (VoiceTranslateProvider.isBlankText(segmentId)) {
                        segmentId = session.lastTranslatedSegmentId;
                    }
                    if (VoiceTranslateProvider.isBlankText(segmentId)) {
                        session.host.log.warn("voice_translate dropped tts chunk: missing segment");
                    } else {
                        // Each segment id gets its own AudioSession on first use. Its format being
                        // null marks the session as not yet set up.
                        AudioSession segment = session.segments.computeIfAbsent(segmentId, key -> new AudioSession());
                        if (segment.format == null) {
                            String language;
                            // The language is the primary target language when that is non-blank,
                            // otherwise the first entry of the target list. A null result is
                            // stored as "".
                            if (VoiceTranslateProvider.isBlankText(session.request.getTargetLanguagePrimary())) {
                                language = VoiceTranslateProvider.firstLanguage(session.request.getTargetLanguages());
                            } else {
                                language = session.request.getTargetLanguagePrimary();
                            }
                            // Translate audio is always set up as Opus decoded to 16000 Hz mono
                            // 16-bit PCM, whatever the request says.
                            AudioSession.reset(segment, language == null ? "" : language, "opus",
                                    new AudioSpec(16000, 1, AudioFormat2.PCM_16BIT));
                            try {
                                // If the decoder cannot be built, the error is reported and the
                                // whole callback returns, dropping this frame.
                                segment.decoder = new OpusDecoder(16000, 1);
                            } catch (OpusException decoderError) {
                                VoiceTranslateProvider.reportError(session.listener, decoderError);
                                return;
                            }
                        }
                        // The 13-byte header is removed; for pcm16 or mp3 segments the remaining
                        // bytes are used as they are.
                        byte[] pcm = bytes.substring(13).toByteArray();
                        if (!"pcm16".equals(segment.codec) && !"mp3".equals(segment.codec)) {
                            OpusDecoder decoder = segment.decoder;
                            if (decoder != null) {
                                try {
                                    // Decoding uses the segment's stored format, so every frame of
                                    // a segment is decoded at the same rate and channel count.
                                    pcm = OpusCodec.decode(decoder, segment.format.getSampleRateHz(), segment.format.getChannelCount(), pcm);
                                    if (pcm.length == 0) {
                                        pcm = null;
                                    }
                                } catch (OpusException decodeError) {
                                    VoiceTranslateProvider.reportError(session.listener, decodeError);
                                    pcm = null;
                                }
                            } else {
                                // A segment without a decoder drops the frame without reporting
                                // anything.
                                pcm = null;
                            }
                        }
                        if (pcm != null && pcm.length != 0) {
                            // Positions increase per segment from 0. Each chunk is buffered on the
                            // segment before the listener gets it, tagged with the stream id and
                            // the segment id.
                            AudioChunk2 chunk = new AudioChunk2(pcm, segment.position++, false);
                            segment.buffer.add(chunk);
                            try {
                                session.listener.onAudioEventWithId(segment.streamId, segmentId, chunk);
                            } catch (io.github.jaredmdobson.concentus.OpusException listenerError) {
                                VoiceTranslateProvider.reportError(session.listener, listenerError);
                            }
                        }
                    }
                }
            }
                 break;
        }
    }

    /**
     * Called when the peer starts the closing handshake; each branch sends a close frame back.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        switch (kind) {
            // The chat path logs and replies for every socket, with no check for staleness.
            case 0: {  ((MultimodalChatSession)owner).client.log
                        .warn("multimodal_chat closing url="
                                + ((MultimodalChatSession)owner).url
                                + " code="
                                + code
                                + " reason="
                                + MultimodalChatProvider.orDash(reason));
                // This replies with the peer's code (1000 if none) and reason to complete the closing handshake,
                // even on a stale socket.
                webSocket.close(code == 1005 ? 1000 : code, reason);
            }
                 break;
            // The translate path logs every closing socket, stale ones included.
            default: {  ((VoiceTranslateSession)owner).host.log
                        .warn("ws_closing service=voice_translate connection_id="
                                + connectionId
                                + " code="
                                + code
                                + " reason="
                                + HttpDiagnostics.getTypeName(reason));
                // Only the current connection clears socketOpen and startSent. The reply turns
                // 1005 (no status) into 1000 and echoes any other code, so 4001 is answered with
                // 4001.
                if (connectionId == ((VoiceTranslateSession)owner).connectionId) {
                    ((VoiceTranslateSession)owner).socketOpen = false;
                    ((VoiceTranslateSession)owner).startSent = false;
                }
                webSocket.close(code == 1005 ? 1000 : code, reason);
            }
                 break;
    }}

    /**
     * Runs after both sides have finished closing; this is where a session is finally closed.
     */
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        switch (kind) {
            // A stale socket's close is ignored without logging. For the current one, the session
            // logs a summary of its counters and then runs close().
            case 0: {  if (connectionId != ((MultimodalChatSession)owner).connectionId) {
                    return;
                }
                ((MultimodalChatSession)owner).socketOpen = false;
                ((MultimodalChatSession)owner).client.log
                        .info("multimodal_chat closed url="
                                + ((MultimodalChatSession)owner).url
                                + " code="
                                + code
                                + " reason="
                                + MultimodalChatProvider.orDash(reason));
                ((MultimodalChatSession)owner).client.log
                        .info(
                                "multimodal_chat summary url="
                                        + ((MultimodalChatSession)owner).url
                                        + " start_sent="
                                        + ((MultimodalChatSession)owner).startSent
                                        + " inbound_events="
                                        + ((MultimodalChatSession)owner).pendingSends
                                        + " inbound_audio_chunks="
                                        + ((MultimodalChatSession)owner).pendingFrames
                                        + " session_id="
                                        + MultimodalChatProvider.orDash(((MultimodalChatSession)owner).session.getScope()));
                ((MultimodalChatSession)owner).close();
            }
                 break;
            // Unlike the chat path, the translate path logs closes of stale sockets too, before it
            // checks the id.
            default: {  ((VoiceTranslateSession)owner).host.log
                        .info("ws_closed service=voice_translate connection_id="
                                + connectionId
                                + " code="
                                + code
                                + " reason="
                                + HttpDiagnostics.getTypeName(reason)
                                + " socket_open="
                                + ((VoiceTranslateSession)owner).socketOpen
                                + " start_sent="
                                + ((VoiceTranslateSession)owner).startSent);
                // Only the current connection resets the flags, cancels scheduled work and may
                // mark the session closed.
                if (connectionId != ((VoiceTranslateSession)owner).connectionId) {
                    return;
                }
                ((VoiceTranslateSession)owner).socketOpen = false;
                ((VoiceTranslateSession)owner).startSent = false;
                ((VoiceTranslateSession)owner).recordStartReady = false;
                ((VoiceTranslateSession)owner).cancelScheduled();
                // The compare-and-set calls onClosed at most once. If the session was already
                // closed, no callback is made.
                if (((VoiceTranslateSession)owner).closed.compareAndSet(false, true)) {
                    ((VoiceTranslateSession)owner).listener.onClosed();
                }
            }
                 break;
    }}

    /**
     * Called for network or handshake errors and for errors on an open stream.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        switch (kind) {
            // Failures of closed sessions or stale connections are dropped without logging.
            case 0: {  if (((MultimodalChatSession)owner).closed.get() || connectionId != ((MultimodalChatSession)owner).connectionId) {
                    return;
                }
                // A failure before onOpen set socketOpen is labelled connect_or_handshake; after
                // that it is labelled stream.
                String stage = ((MultimodalChatSession)owner).socketOpen ? "stream" : "connect_or_handshake";
                String message = new StringBuilder("multimodal_chat failed stage=")
                        .append(stage)
                        .append(" url=")
                        .append(((MultimodalChatSession)owner).url)
                        .append(" response=")
                        .append(MultimodalChatProvider.describeResponse(response))
                        .append(" ")
                        .append(HttpDiagnostics.describeTls(response))
                        .append(" cause=")
                        .append(MultimodalChatProvider.describeThrowable(t))
                        .toString();
                ((MultimodalChatSession)owner).client.log.errorWithThrowable(message, t);
                ((MultimodalChatSession)owner).handleFailure(new IllegalStateException(message, t));
            }
                 break;
            // The translate path logs every failure, stale ones included, and then checks the id.
            default: {  TaggedLogger logger = ((VoiceTranslateSession)owner).host.log;
                StringBuilder line = new StringBuilder()
                        .append("ws_failure service=voice_translate connection_id=")
                        .append(connectionId)
                        .append(" stale=")
                        .append(connectionId != ((VoiceTranslateSession)owner).connectionId)
                        .append(" stage=")
                        .append(((VoiceTranslateSession)owner).socketOpen ? "stream" : "connect_or_handshake")
                        .append(" reconnecting=")
                        .append(reconnecting)
                        .append(" elapsed_ms=");
                // Elapsed time is computed as in onOpen: -1 when connectedAtMs is not positive.
                long startedAt = ((VoiceTranslateSession)owner).connectedAtMs;
                logger.errorWithThrowable(line
                        .append(startedAt > 0L ? System.currentTimeMillis() - startedAt : -1L)
                        .append(" ")
                        .append(HttpDiagnostics.describeHttpStatus(response))
                        .append(" ")
                        .append(HttpDiagnostics.describeTls(response))
                        .append(" error=")
                        .append(HttpDiagnostics.describeThrowableChain(t))
                        .toString(), t);
                // A stale connection's failure ends here, after logging, without touching session
                // state.
                if (connectionId != ((VoiceTranslateSession)owner).connectionId) {
                    return;
                }
                ((VoiceTranslateSession)owner).socketOpen = false;
                ((VoiceTranslateSession)owner).startSent = false;
                ((VoiceTranslateSession)owner).recordStartReady = false;
                ((VoiceTranslateSession)owner).cancelScheduled();
                // The error is reported only while the session is not closed, and a null throwable
                // is replaced by a generic IllegalStateException. Closed is not set here, unlike
                // in onClosed.
                if (!((VoiceTranslateSession)owner).closed.get()) {
                    VoiceTranslateProvider.reportError(((VoiceTranslateSession)owner).listener, t == null ? new IllegalStateException("WebSocket failed") : t);
                }
            }
                 break;
    }}
}
