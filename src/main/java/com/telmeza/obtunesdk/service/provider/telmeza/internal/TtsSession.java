/*
 * Holds one synthesis WebSocket and its state, which TtsService and the socket listener passed in
 * connect both read and change. connect opens the socket. onFormat records the codec and audio
 * spec the server reports and marks a prewarm session ready. claimPrepared moves a ready prewarm
 * session over to a real request by sending the text. complete and fail end the session, and the
 * finished flag makes sure only the first of them reports to the callback. Audio chunks are
 * collected in the chunks list and handed out as one AudioSequence on completion.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;


import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.SpeechSynthesisRequest;
import sdk.api.SynthesisListener;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-connection streaming synthesis session.
 *
 * A prewarm session opens its connection and is kept by the service until a matching
 * request claims it; audio collected before the claim is dropped.
 */
public final class TtsSession {
    public final TtsService service;
    public volatile WebSocket socket;
    public volatile OpusDecoder decoder;
    public volatile SpeechSynthesisRequest request;
    public volatile SynthesisListener callback;
    public volatile boolean prewarm;
    /**
     * Filled outside this class; complete passes a copy, and claimPrepared clears it so that audio
     * received before the claim is dropped.
     */
    public final ArrayList chunks = new ArrayList();
    /**
     * Set by whichever of complete and fail runs first; later calls do not notify the callback.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Set only by onFormat on a prewarm session, and cleared again when the session is claimed.
     */
    public volatile boolean ready;
    public volatile String codec;
    public volatile int sampleRate = 16000, channels = 1;
    /**
     * Not volatile, unlike the other mutable fields; claimPrepared resets it to zero.
     */
    public long audioBytes = 0L;
    public volatile AudioSpec audioSpec;

    public TtsSession(TtsService service, SpeechSynthesisRequest request, SynthesisListener callback, boolean prewarm) {
        this.service = service; this.request = request; this.callback = callback; this.prewarm = prewarm;
        // The codec always starts as "opus", so the starting spec is PCM_16BIT until onFormat
        // replaces it with what the server reports.
        this.codec = "opus";
        AudioFormat2 af = "mp3".equals(this.codec)
                ? AudioFormat2.MP3 : AudioFormat2.PCM_16BIT;
        // A requested sample rate of zero or less falls back to 16000 Hz.
        int sr = request.getOutputFormat().getSampleRateHz() > 0
                ? request.getOutputFormat().getSampleRateHz() : 16000;
        this.audioSpec = new AudioSpec(sr, 1, af);
    }

    // ── connection + protocol ─────────────────────────────────


    /** Claim a matching prewarmed connection: send the full text and replace the
     *  request/callback. Returns false if the session is not a usable prewarm
     *  (caller then synthesizes on a fresh connection). On send failure the
     *  connection has already been failed, so a false return must not be retried. */
    public static boolean claimPrepared(TtsSession session, SpeechSynthesisRequest request, SynthesisListener callback) {
        if (!session.prewarm || !session.ready || session.finished.get() || !session.matchesRequest(request)) return false;
        final WebSocket ws = session.socket;
        if (ws == null) return false;
        // The request and callback are swapped before the send, so frames that arrive after the
        // text already go to the new callback.
        session.request = request;
        session.callback = callback;
        session.prewarm = false;
        session.ready = false;
        session.chunks.clear();
        session.audioBytes = 0L;
        final String text = request.getText();
        final String payload;
        try {
            JSONObject txt = new JSONObject();
            txt.put("type", "text");
            txt.put("text", text);
            payload = txt.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Build prepared TTS text payload failed", e);
        }
        if (!ws.send(payload)) {
            // The new callback is already set, so fail sends onError to it before false is
            // returned.
            session.fail(new IllegalStateException("Send text on prepared TTS connection failed"));
            return false;
        }
        TtsService.loggerOf(session.service).info("tts_prepared_connection_claimed lang=" + request.getLanguageCode().getTag()
               + " scene=" + Objects.toString(request.getRole(), ""));
        return true;
    }

    public void closeSocket(int code, String reason) {
        final WebSocket ws = socket;
        if (ws == null) return;
        // Exceptions from close are ignored; nothing happens when the socket has not been set.
        try { ws.close(code, reason); } catch (Throwable ignored) {}
    }

    public static String buildStartPayload(TtsSession session, boolean includeText) {
        try {
            JSONObject root = new JSONObject();
            root.put("type", "start");
            root.put("mode", "tts");
            root.put("request_id", session.request.getTaskName());
            root.put("api_version", "v1");
            // The text goes into the start message only when asked for; a claimed prewarm sends
            // its text later as a separate "text" message.
            if (includeText) root.put("text", session.request.getText());

            JSONObject translate = new JSONObject();
            translate.put("target", session.request.getLanguageCode().getTag());
            root.put("translate", translate);

            JSONObject tts = new JSONObject();
            tts.put("enabled", true);
            final String voice = session.request.getVoice();
            // A blank or "auto" request voice is replaced by the configured voice, which is itself
            // "auto" when the option is not set.
            tts.put("voice", TokenResolver.isBlank(voice) || "auto".equals(voice)
                    ? TtsService.voiceSettingOf(session.service) : voice);
            tts.put("speed", session.request.getSpeed());
            tts.put("format", session.codec);
            // The request's style is sent as "model" and its emotion as "voice_id", each only when
            // non-blank.
            if (!TokenResolver.isBlank(session.request.getStyle())) tts.put("model", session.request.getStyle());
            if (!TokenResolver.isBlank(session.request.getEmotion())) tts.put("voice_id", session.request.getEmotion());
            final String speaker = session.request.getGender();
            // The speaker comes from the request's gender, or else from the configured female/male
            // setting; it is left out when both are absent.
            final String finalSpeaker = TokenResolver.isBlank(speaker) ? TtsService.speakerSettingOf(session.service) : speaker;
            if (finalSpeaker != null) tts.put("speaker", finalSpeaker);
            if (!TokenResolver.isBlank(session.request.getRole())) tts.put("scene", session.request.getRole());

            root.put("tts", tts);
            return root.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Build TTS payload failed", e);
        }
    }

    public void ensureDecoder(int rate, int channels) {
        OpusDecoder d = decoder;
        // A new decoder is built only when none exists or the rate or channel count changes; if
        // building it fails, the whole session fails.
        if (d == null || sampleRate != rate || this.channels != channels) {
            try {
                decoder = new OpusDecoder(rate, channels);
                sampleRate = rate;
                this.channels = channels;
            } catch (OpusException e) {
                fail(e);
            }
        }
    }

    public void fail(Throwable t) {
        if (finished.compareAndSet(false, true)) {
            final SynthesisListener cb = callback;
            if (cb != null) cb.onError(t);
        }
        // The socket is closed with 1011 on every call, even when the callback was already
        // notified.
        closeSocket(1011, "error");
    }

    public void onServerError(JSONObject env) {
        String msg = env.optString("message", "Unknown error");
        String detail = env.optString("detail", null);
        if (detail != null) {
            final int length = detail.length();
// detail is appended only when it has a non-whitespace code point: message "bad" with detail "x"
// gives "bad - x", while detail "  " gives just "bad".
for (int i = 0; i < length;) {
    int c = detail.codePointAt(i);
    if (!Character.isWhitespace(c)) {
        msg = msg + " - " + detail;
        break;
    }
    i += Character.charCount(c);
}
        }
        fail(new IllegalStateException(msg));
    }

    public void complete() throws IOException {
        if (!finished.compareAndSet(false, true)) return;
        final SynthesisListener cb = callback;
        if (cb == null) {
            // finished is already set here, so fail reports nothing and only closes the socket
            // with 1011.
            fail(new IllegalStateException("TTS finished without an active callback"));
            return;
        }
        if (chunks.isEmpty()) {
            // A finish without audio is reported as an error and closed with 1011, not 1000.
            cb.onError(new IllegalStateException("TTS finished without audio"));
            closeSocket(1011, "error");
            return;
        }
        cb.onAudio(new AudioSequence(new ArrayList(chunks), audioSpec));
        closeSocket(1000, "completed");
    }

    public void onFormat(JSONObject env) {
        JSONObject fmt = env.optJSONObject("format");
        // A missing "format" object keeps the current codec at 16000 Hz mono. For example
        // {"format":{"codec":"MP3","sample_rate":24000}} gives codec "mp3" and a 24000 Hz,
        // 1-channel MP3 spec.
        String detected = fmt == null ? codec : fmt.optString("codec", codec);
        if (TokenResolver.isBlank(detected)) detected = codec;
        int sr = fmt == null ? 16000 : fmt.optInt("sample_rate", 16000);
        int ch = fmt == null ? 1 : fmt.optInt("channels", 1);
        final String normalized = detected.toLowerCase(Locale.ROOT);
        final AudioFormat2 fmt2 = "mp3".equals(normalized)
                ? AudioFormat2.MP3 : AudioFormat2.PCM_16BIT;
        codec = normalized;
        audioSpec = new AudioSpec(sr, ch, fmt2);
        // Opus audio is described as PCM_16BIT and gets a decoder for the reported rate and
        // channel count.
        if ("opus".equals(normalized)) ensureDecoder(sr, ch);
        if (prewarm) {
            ready = true;
            TtsService.loggerOf(service).info("tts_prepared_connection_ready lang=" + request.getLanguageCode().getTag()
                   + " scene=" + Objects.toString(request.getRole(), ""));
        }
    }

    /**
     * Text and task name are not compared, so a prewarm made for one text can serve any request
     * whose voice and format settings all match.
     */
    public boolean matchesRequest(SpeechSynthesisRequest other) {
        final SpeechSynthesisRequest current = request;
        if (current == null) return false;
        final AudioSpec requestedFormat = current.getOutputFormat();
        final AudioSpec candidateFormat = other.getOutputFormat();
        return Objects.equals(current.getLanguageCode().getTag(), other.getLanguageCode().getTag())
                && Float.compare(current.getSpeed(), other.getSpeed()) == 0
                && Float.compare(current.getPitch(), other.getPitch()) == 0
                && requestedFormat.getSampleRateHz() == candidateFormat.getSampleRateHz()
                && requestedFormat.getChannelCount() == candidateFormat.getChannelCount()
                && requestedFormat.getEncoding() == candidateFormat.getEncoding()
                && Objects.equals(current.getStyle(), other.getStyle())
                && Objects.equals(current.getVoice(), other.getVoice())
                && Objects.equals(current.getEmotion(), other.getEmotion())
                && Objects.equals(current.getGender(), other.getGender())
                && Objects.equals(current.getRole(), other.getRole());
    }

    public static void connect(TtsSession session) {
        final String endpoint = TtsService.resolverOf(session.service).endpointFor(ApiService.TTS);
        if (TokenResolver.isBlank(endpoint)) throw new IllegalStateException("Acme TTS url unavailable");
        final String overrideToken = TtsService.resolverOf(session.service).resolveToken(ApiService.TTS);
        // When a token resolves, it is added to the endpoint through TokenResolver.appendToken.
        final String connectEndpoint = TokenResolver.isBlank(overrideToken)
                ? endpoint : TokenResolver.appendToken(endpoint, overrideToken);
        TtsService.loggerOf(session.service).info("ws_connect_begin " + HttpDiagnostics.describeEndpoint("speech_synthesis", connectEndpoint) + " "
                        + HttpDiagnostics.describeProxyRoutes(TtsService.httpClientOf(session.service), connectEndpoint));
        final Request req = new Request.Builder().url(connectEndpoint).build();
        // newWebSocket returns before the connection is up, so socket is set at once, while ready
        // and the audio arrive later through the listener.
        session.socket = TtsService.httpClientOf(session.service).newWebSocket(req, new ServiceSocketListener(2, session));
    }
}
