/*
 * Runs one interpretation over a WebSocket. Caller PCM is cut into 640-byte frames, Opus-encoded
 * and given a 13-byte header, then sent, or queued until the socket opens. Server messages arrive
 * through handlers for ASR partials and finals, translations, TTS start and end, and errors. Each
 * final ASR result gets a sequence number that keys a SegmentState in segments, and
 * translationSeqs and pendingTts pair later messages with those numbers in FIFO order. A segment
 * is removed when its TTS ends. onComplete fires once input is finished, no segments remain and no
 * TTS is active.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusApplication;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusEncoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import sdk.api.AudioStream;
import app.bridge.NativeTask;
import ai.obdanix.live.InterpretationListener;
import ai.obdanix.live.SegmentResult;
import ai.obdanix.live.SimultaneousConfig;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptAlternative;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InterpretationSession implements AudioStream {
    public final InterpretProvider provider;
    public final SimultaneousConfig request;
    public final InterpretationListener callback;
    public final Object lock = new Object();
    /**
     * Holds encoded frames made while socketOpen is false, oldest first, capped at 80;
     * flushPending drains it under lock.
     */
    public final ArrayDeque<byte[]> pendingFrames = new ArrayDeque<byte[]>();
    /**
     * Holds the sequence numbers of ASR finals still waiting for a final translation, oldest
     * first.
     */
    public final ArrayDeque<Integer> translationSeqs = new ArrayDeque<Integer>();
    /**
     * Holds the sequence numbers whose translation has arrived but whose TTS has not started;
     * onTtsStart takes the oldest.
     */
    public final ArrayDeque<Integer> pendingTts = new ArrayDeque<Integer>();
    /**
     * Per-sequence state, added on an ASR final or by a translation or TTS fallback and removed at
     * TTS end; completion requires it to be empty.
     */
    public final ConcurrentHashMap<Integer, SegmentState> segments = new ConcurrentHashMap<Integer, SegmentState>();
    public final AtomicInteger frameCounter = new AtomicInteger();
    /**
     * Source of sequence numbers; the first ASR final gets 1, so a value of 0 means no final has
     * arrived yet.
     */
    public final AtomicInteger seqCounter = new AtomicInteger();
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean inputFinished = new AtomicBoolean(false);
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final AtomicBoolean writeClosed = new AtomicBoolean(false);
    public final AtomicBoolean writeIgnoredLogged = new AtomicBoolean(false);
    public final AtomicBoolean sendLogged = new AtomicBoolean(false);
    public final AtomicBoolean reportedFlag = new AtomicBoolean(false);
    public final AtomicInteger lastSeq = new AtomicInteger(0);
    /**
     * Holds up to six 640-byte frames (3840 bytes) of PCM not yet encoded. bufferedBytes counts
     * the valid bytes from index 0, and both are guarded by synchronizing on this array.
     */
    public final byte[] inputBuffer = new byte[(320 * 2) * 6];
    public int bufferedBytes = 0;
    public volatile boolean socketOpen = false;
    public volatile int sampleRate = 16000;
    public volatile int channelCount = 1;
    public volatile WebSocket webSocket;
    public volatile OpusDecoder decoder;
    /**
     * Sequence number whose TTS audio is in progress, or null; a non-null value blocks completion.
     */
    public volatile Integer currentTtsSeq;
    public final OpusEncoder encoder;
    public ScheduledThreadPoolExecutor silenceExecutor;

    public InterpretationSession(InterpretProvider provider, SimultaneousConfig request,
            InterpretationListener callback) throws OpusException {
        this.provider = provider;
        this.request = request;
        this.callback = callback;
        this.encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
    }

    /**
     * Builds the JSON start message with fixed Opus 16 kHz mono 20 ms audio, ASR and translation
     * languages from the request, and TTS settings. The source language is the request's, else the
     * recognition config's; with neither, the language lists stay empty. A detection mode other
     * than "auto" becomes the voice; otherwise a non-blank configured voice is used, trimmed, and
     * failing that "auto". A configured format is trimmed and lower-cased, so " OPUS " becomes
     * "opus", and an absent one defaults to "opus".
     */
    public static String buildStartPayload(InterpretationSession session) {
        InterpretProvider provider = session.provider;
        SimultaneousConfig request = session.request;
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "start");
            payload.put("mode", "interpret");
            payload.put("request_id", request.getRecognitionConfig().getModel());
            payload.put("api_version", "v1");
            JSONObject audio = new JSONObject();
            audio.put("codec", "opus");
            audio.put("sample_rate", 16000);
            audio.put("channels", 1);
            audio.put("frame_ms", 20);
            payload.put("audio", audio);
            JSONObject asr = new JSONObject();
            JSONArray languages = new JSONArray();
            LanguageCode sourceLang = request.getSourceLanguage() == null
                    ? request.getRecognitionConfig().getLanguageCode()
                    : request.getSourceLanguage();
            if (sourceLang != null) {
                languages.put(sourceLang.getTag());
            }
            asr.put("languages", languages);
            asr.put("diarization", false);
            payload.put("asr", asr);
            JSONObject translate = new JSONObject();
            if (sourceLang != null) {
                translate.put("source", sourceLang.getTag());
            }
            if (request.getTargetLanguage() != null) {
                translate.put("target", request.getTargetLanguage().getTag());
            }
            JSONArray targetLangs = new JSONArray();
            if (request.getTargetLanguage() != null) {
                targetLangs.put(request.getTargetLanguage().getTag());
            }
            translate.put("languages", targetLangs);
            payload.put("translate", translate);
            JSONObject tts = new JSONObject();
            tts.put("enabled", true);
            String voiceValue = "auto";
            if (!"auto".equals(request.getDetectionMode())) {
                voiceValue = request.getDetectionMode();
            } else {
                String configuredVoice = InterpretProvider.readConfig(provider, "telmeza.interpret.tts.voice");
                if (!InterpretProvider.isBlank(configuredVoice)) {
                    voiceValue = configuredVoice.trim();
                }
            }
            tts.put("voice", voiceValue);
            tts.put("speed", request.getSpeed());
            String format = InterpretProvider.readConfig(provider, "telmeza.interpret.tts.format");
            String codec = InterpretProvider.isBlank(format) ? null : format.trim().toLowerCase(Locale.ROOT);
            tts.put("format", codec != null ? codec : "opus");
            if (!InterpretProvider.isBlank(request.getVoiceName())) {
                tts.put("model", request.getVoiceName());
            }
            if (!InterpretProvider.isBlank(request.getVoiceStyle())) {
                tts.put("voice_id", request.getVoiceStyle());
            }
            payload.put("tts", tts);
            return payload.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Build interpret payload failed", e);
        }
    }

    /**
     * Resolves the URL with the token appended, logs the host and proxy routes, then opens the
     * socket. Exceptions propagate to InterpretProvider.start, which fails the session. webSocket
     * is set only after newWebSocket returns, and encodeAndSend drops frames while it is still
     * null.
     */
    public static void connect(InterpretationSession session) {
        String base = InterpretProvider.baseUrlOf(session.provider);
        if (InterpretProvider.isBlank(base)) {
            throw new IllegalStateException("Northwind interpret url unavailable");
        }
        String url = TokenResolver.appendToken(base, InterpretProvider.socketUrlOf(session.provider));
        String hostPath = HttpDiagnostics.describeEndpoint("interpretation", url);
        String routes = HttpDiagnostics.describeProxyRoutes(
                InterpretProvider.client(session.provider), url);
        TaggedLogger logger = InterpretProvider.logger(session.provider);
        StringBuilder logMsg = new StringBuilder("ws_connect_begin ");
        logMsg.append(hostPath);
        logMsg.append(" ");
        logMsg.append(routes);
        logger.info(logMsg.toString());
        Request request = new Request.Builder().url(url).build();
        session.webSocket = InterpretProvider.client(session.provider).newWebSocket(request,
                new ServiceSocketListener(0, session));
    }

    /**
     * Sends every queued frame in FIFO order while holding lock. Holding the lock keeps
     * encodeAndSend from queuing or sending a new frame in between, so the frame order is kept.
     */
    public static void flushPending(InterpretationSession session, WebSocket socket) {
        synchronized (session.lock) {
            int pending = session.pendingFrames.size();
            if (pending > 0) {
                InterpretProvider.logger(session.provider).debug(
                        "Interpret sending pending frames: " + pending);
            }
            while (!session.pendingFrames.isEmpty()) {
                byte[] data = session.pendingFrames.poll();
                if (data != null) {
                    socket.send(ByteString.of(data));
                }
            }
        }
    }

    /**
     * Wraps the trimmed text as a single segment with zero times and confidence 1.0; text must not
     * be null.
     */
    public static TranscriptionResult2 buildSegment(String text, boolean isFinal) {
        TranscriptSegment segment = new TranscriptSegment(text.trim(), 0L, 0L, null, 1.0f);
        ArrayList<TranscriptSegment> list = new ArrayList<TranscriptSegment>();
        list.add(segment);
        return new TranscriptionResult2(list, isFinal);
    }

    @Override
    public boolean isActive() {
        return !stopped.get();
    }

    /**
     * Checks run in a set order. Null data throws, and a zero or negative length returns. A closed
     * or stopped stream drops the data and warns only the first time. Only after that are offset
     * and length validated. Example: with an empty buffer, writing 1000 bytes copies all of them,
     * the 640-byte check flushes one frame, and 360 bytes wait for the next write.
     */
    @Override
    public void write(byte[] audioData, int offset, int length) {
        if (audioData == null) {
            throw new IllegalArgumentException("audioData cannot be null");
        }
        if (length <= 0) {
            return;
        }
        if (writeClosed.get() || stopped.get()) {
            if (writeIgnoredLogged.compareAndSet(false, true)) {
                InterpretProvider.logger(provider).warn(
                        "Interpret write ignored: closed. writeClosed=" + writeClosed.get()
                                + " stopped=" + stopped.get());
            }
            return;
        }
        if (offset < 0 || offset + length > audioData.length) {
            throw new IllegalArgumentException("invalid offset/length for audioData");
        }
        synchronized (inputBuffer) {
            int remaining = length;
            int offset2 = offset;
            while (remaining > 0) {
                // Flushes leave fewer than 640 bytes buffered between passes, so space is at least
                // 3840 − 639 = 3201 and each pass copies something.
                int space = inputBuffer.length - bufferedBytes;
                int toCopy = Math.min(remaining, space);
                System.arraycopy(audioData, offset2, inputBuffer, bufferedBytes, toCopy);
                bufferedBytes += toCopy;
                offset2 += toCopy;
                remaining -= toCopy;
                if (bufferedBytes >= 640) {
                    flushInput(false);
                }
                if (remaining > 0 && bufferedBytes >= inputBuffer.length) {
                    flushInput(false);
                }
            }
        }
    }

    @Override
    public void finish() {
        if (writeClosed.compareAndSet(false, true)) {
            InterpretProvider.logger(provider).debug("Interpret finish called");
            markInputFinished();
            flushInput(true);
            String config = InterpretProvider.readConfig(provider, "telmeza.interpret.finishSilenceFrames");
            int silenceFrames = 200;
            if (!InterpretProvider.isBlank(config)) {
                try {
                    silenceFrames = Math.max(0, Integer.parseInt(config.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            if (silenceFrames <= 0) {
                InterpretProvider.logger(provider).debug(
                        "Interpret finish silence disabled; closing socket");
                closeSocket(1000, "finish");
                return;
            }
            InterpretProvider.logger(provider).debug(
                    "Interpret finish silence frames=" + silenceFrames);
            if (silenceExecutor == null) {
                // The executor is created on first use and kept on the session; its single thread
                // runs the tasks one at a time in delay order.
                silenceExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(4));
            }
            // trailing silence, one 20 ms frame at a time, before the closing task
            byte[] silence = new byte[640];
            // With 200 frames the silence tasks start at 0, 20, … 3980 ms. The task after them
            // runs at 200 × 20 + 20 = 4020 ms, one frame period after the last.
            for (int i = 0; i < silenceFrames; i++) {
                silenceExecutor.schedule(new NativeTask(this, silence, 19), (long) (i * 20),
                        TimeUnit.MILLISECONDS);
            }
            silenceExecutor.schedule(new ActionRunnable(this, 2),
                    silenceFrames * 20 + 20L,
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void cancel() {
        if (stopped.compareAndSet(false, true)) {
            InterpretProvider.logger(provider).warn("Interpret cancel called");
            writeClosed.set(true);
            closeSocket(1001, "cancel");
            completeIfDone();
        }
    }

    /**
     * Cuts buffered PCM into 640-byte frames from the front, shifting the rest down after each.
     * With writeRemainder, a leftover shorter than 640 bytes goes out zero-padded because the
     * encoder is always asked for 320 samples; for example, 100 bytes of audio are followed by 540
     * zero bytes.
     */
    public void flushInput(boolean writeRemainder) {
        synchronized (inputBuffer) {
            while (bufferedBytes >= 640) {
                byte[] chunk = new byte[640];
                System.arraycopy(inputBuffer, 0, chunk, 0, 640);
                int newSize = bufferedBytes - 640;
                if (newSize > 0) {
                    System.arraycopy(inputBuffer, 640, inputBuffer, 0, newSize);
                }
                bufferedBytes = newSize;
                encodeAndSend(chunk);
            }
            if (writeRemainder && bufferedBytes > 0) {
                byte[] chunk = new byte[640];
                System.arraycopy(inputBuffer, 0, chunk, 0, bufferedBytes);
                bufferedBytes = 0;
                encodeAndSend(chunk);
            }
        }
    }

    /**
     * Encodes one 640-byte frame as 320 samples into a 4000-byte scratch packet and copies out the
     * bytes used; a non-positive result fails the session. Frames made while webSocket is null are
     * dropped without advancing frameCounter. Once a socket exists, frames are sent if it is open
     * and queued otherwise.
     */
    public void encodeAndSend(byte[] pcmBytes) {
        if (pcmBytes.length == 0 || stopped.get()) {
            return;
        }
        short[] pcm = OpusCodec.toShorts(pcmBytes);
        try {
            byte[] pkt = new byte[4000];
            int encoded = encoder.encode(pcm, 0, 320, pkt, 0, pkt.length);
            if (encoded <= 0) {
                throw new OpusException("opus encode failed: " + encoded);
            }
            byte[] opusData = new byte[encoded];
            System.arraycopy(pkt, 0, opusData, 0, encoded);
            if (opusData.length == 0) {
                return;
            }
            byte[] payload = opusData;
            WebSocket socket = webSocket;
            if (socket == null) {
                return;
            }
            // header: frame type, frame counter, send time in ms
            ByteBuffer buffer = ByteBuffer.allocate(13 + payload.length).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 0);
            buffer.putInt(frameCounter.getAndIncrement());
            buffer.putLong(System.currentTimeMillis());
            buffer.put(payload);
            ByteString frame = ByteString.of(buffer.array());
            synchronized (lock) {
                if (socketOpen) {
                    socket.send(frame);
                } else {
                    // When 80 frames are already queued the oldest is dropped, so the queue keeps
                    // only the latest 1.6 s.
                    if (pendingFrames.size() >= 80) {
                        pendingFrames.poll();
                    }
                    pendingFrames.add(frame.toByteArray());
                }
            }
        } catch (OpusException e) {
            fail(e);
        }
    }

    public void markInputFinished() {
        inputFinished.set(true);
        InterpretProvider.logger(provider).debug("Interpret input marked finished");
    }

    /**
     * All three conditions must hold: input finished, no segments left and no TTS in progress. The
     * completed flag then makes onComplete fire at most once, whichever path gets here first.
     */
    public void completeIfDone() {
        if (!inputFinished.get() || !segments.isEmpty() || currentTtsSeq != null) {
            return;
        }
        if (completed.compareAndSet(false, true)) {
            InterpretProvider.logger(provider).debug("Interpret completed. segments=0 inputFinished=true");
            callback.onComplete();
        }
    }

    /**
     * Errors from close are swallowed so that cancel, finish and fail can all call this freely. A
     * null socket means connect never reached the assignment.
     */
    public void closeSocket(int code, String reason) {
        WebSocket socket = webSocket;
        if (socket == null) {
            return;
        }
        try {
            InterpretProvider.logger(provider).debug(
                    "Interpret closing socket code=" + code + " reason=" + reason);
            socket.close(code, reason);
        } catch (Throwable ignored) {
        }
    }

    /**
     * onError is reported only if this call is the one that sets stopped. A fail after a cancel or
     * an earlier fail therefore reports nothing, but the socket is still closed with 1011 each
     * time.
     */
    public void fail(Throwable throwable) {
        if (stopped.compareAndSet(false, true)) {
            InterpretProvider.logger(provider).errorWithThrowable(
                    "Interpret failed: " + throwable.getMessage(), throwable);
            callback.onError(throwable);
        }
        closeSocket(1011, "error");
    }

    /**
     * Marks seq as the active TTS segment and creates its state if absent. The decoder is rebuilt
     * only when none exists or the rate or channel count changed, for example 16000 mono to 24000
     * mono. If the decoder cannot be built the session fails, yet the segment is still reset: its
     * format is set to the given rate and channels, its chunks cleared, ready cleared and
     * ttsActive set.
     */
    public void startTtsSegment(int seq, boolean implicit, String codec, int sampleRate, int channelCount) {
        currentTtsSeq = seq;
        SegmentState segment = segments.computeIfAbsent(seq, key -> new SegmentState());
        if (implicit) {
            InterpretProvider.logger(provider).warn(
                    "Interpret TTS implicit start seq=" + seq + " sr=" + sampleRate + " ch="
                            + channelCount + " codec=" + codec + " pendingTts=" + pendingTts.size());
        } else {
            InterpretProvider.logger(provider).debug(
                    "Interpret TTS start seq=" + seq + " sr=" + sampleRate + " ch=" + channelCount
                            + " codec=" + codec + " pendingTts=" + pendingTts.size());
        }
        if (decoder == null || this.sampleRate != sampleRate || this.channelCount != channelCount) {
            try {
                decoder = new OpusDecoder(sampleRate, channelCount);
                this.sampleRate = sampleRate;
                this.channelCount = channelCount;
            } catch (OpusException e) {
                fail(e);
            }
        }
        segment.format = new AudioSpec(sampleRate, channelCount, AudioFormat2.PCM_16BIT);
        segment.audioChunks.clear();
        segment.ready = false;
        segment.ttsActive = true;
    }

    /**
     * Blank text is skipped; partials carry no sequence number and create no segment state.
     */
    public void onAsrPartial(JSONObject json) {
        String text = json.optString("text", "");
        if (InterpretProvider.isBlank(text)) {
            return;
        }
        InterpretProvider.logger(provider).debug(
                "Interpret ASR partial len=" + text.length() + " lang=" + json.optString("lang", null));
        TranscriptionResult2 segment = buildSegment(text, false);
        callback.onRecognition(segment);
    }

    /**
     * Each non-blank final gets the next number from seqCounter, a SegmentState holding its
     * transcript, and a place at the tail of translationSeqs. Later translation and TTS messages
     * are matched to that number.
     */
    public void onAsrFinal(JSONObject json) {
        String text = json.optString("text", "");
        if (InterpretProvider.isBlank(text)) {
            return;
        }
        int seq = seqCounter.incrementAndGet();
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("Interpret ASR final seq=");
        logMsg.append(seq);
        logMsg.append(" len=");
        logMsg.append(text.length());
        logMsg.append(" lang=");
        logMsg.append(json.optString("lang", null));
        InterpretProvider.logger(provider).debug(logMsg.toString());
        TranscriptionResult2 segment = buildSegment(text, true);
        SegmentState state = new SegmentState();
        state.segment = segment;
        segments.put(seq, state);
        translationSeqs.add(seq);
        callback.onRecognitionUpdate(seq, segment);
    }

    public void onTranslation(JSONObject json) {
        InterpretProvider.logger(provider).debug("Translation json : " + json);
        String text = json.optString("translated_text", "");
        if (InterpretProvider.isBlank(text)) {
            return;
        }
        boolean partial = json.optBoolean("partial", false);
        String targetLang = json.optString("target_lang", null);
        String sourceLang = json.optString("source_lang", null);
        // Pairs with the oldest unmatched ASR final; if none is waiting, the latest seq is reused.
        // A seq of 0 or less means no final yet, and the translation is dropped. A partial
        // translation leaves the seq waiting for its final translation.
        Integer seq = partial ? translationSeqs.peek() : translationSeqs.poll();
        if (seq == null) {
            seq = seqCounter.get();
        }
        if (seq.intValue() <= 0) {
            return;
        }
        SegmentState segment = segments.computeIfAbsent(seq, key -> new SegmentState());
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("Interpret translation seq=");
        logMsg.append(seq);
        logMsg.append(" len=");
        logMsg.append(text.length());
        logMsg.append(" ");
        logMsg.append(sourceLang);
        logMsg.append("->");
        logMsg.append(targetLang);
        logMsg.append(" partial=");
        logMsg.append(partial);
        InterpretProvider.logger(provider).debug(logMsg.toString());
        // The target language comes from the message when it parses, else from the request, else
        // "und"; a message value that fails to parse falls back the same way. The source language
        // follows the same rule.
        LanguageCode target = request.getTargetLanguage();
        if (!InterpretProvider.isBlank(targetLang)) {
            try {
                target = new LanguageCode(targetLang);
            } catch (Exception ignored) {
                if (target == null) {
                    target = new LanguageCode("und");
                }
            }
        } else if (target == null) {
            target = new LanguageCode("und");
        }
        LanguageCode detectedSource = request.getSourceLanguage();
        if (!InterpretProvider.isBlank(sourceLang)) {
            try {
                detectedSource = new LanguageCode(sourceLang);
            } catch (Exception ignored) {
                if (detectedSource == null) {
                    detectedSource = new LanguageCode("und");
                }
            }
        } else if (detectedSource == null) {
            detectedSource = new LanguageCode("und");
        }
        TranscriptAlternative alternative = new TranscriptAlternative(text, 1.0f, detectedSource);
        ArrayList<TranscriptAlternative> alternatives = new ArrayList<TranscriptAlternative>();
        alternatives.add(alternative);
        TranslationResult translation = new TranslationResult(target, alternatives, partial);
        segment.translation = translation;
        lastSeq.set(seq);
        // ttsActive gates queuing, so a seq goes onto pendingTts once even when a partial and then
        // a final translation both arrive. It is already true if TTS has started for this seq.
        if (!segment.ttsActive) {
            segment.ttsActive = true;
            pendingTts.add(seq);
            InterpretProvider.logger(provider).debug(
                    "Interpret translation queued for TTS seq=" + seq + " pendingTts=" + pendingTts.size());
        }
        callback.onTranslation(seq, translation);
    }

    /**
     * Takes the oldest seq waiting for TTS, or the latest ASR number when none is waiting. A value
     * of 0 means nothing has arrived, and the start is ignored. Missing format fields default to
     * 16000 Hz mono with no codec.
     */
    public void onTtsStart(JSONObject json) {
        Integer seq = pendingTts.poll();
        if (seq == null) {
            seq = seqCounter.get();
        }
        if (seq.intValue() <= 0) {
            return;
        }
        JSONObject fmt = json.optJSONObject("format");
        int sampleRate = fmt != null ? fmt.optInt("sample_rate", 16000) : 16000;
        int channels = fmt != null ? fmt.optInt("channels", 1) : 1;
        String codec = fmt != null ? fmt.optString("codec", null) : null;
        startTtsSegment(seq.intValue(), false, codec, sampleRate, channels);
    }

    /**
     * Clears currentTtsSeq first so that completeIfDone can succeed. A segment with audio is
     * delivered as an AudioSequence over a copy of its chunks. A SegmentResult is added only if
     * both transcript and translation are set, so a segment made by a translation fallback alone
     * gets none. With or without audio, the segment is removed and completion is checked.
     */
    public void onTtsEnd() {
        Integer seq = currentTtsSeq;
        if (seq == null) {
            return;
        }
        SegmentState segment = segments.get(seq);
        currentTtsSeq = null;
        if (segment == null) {
            return;
        }
        InterpretProvider.logger(provider).debug(
                "Interpret TTS end seq=" + seq + " chunks=" + segment.audioChunks.size());
        if (segment.audioChunks.isEmpty()) {
            InterpretProvider.logger(provider).warn("Interpret TTS finished without audio seq=" + seq);
            segments.remove(seq);
            completeIfDone();
            return;
        }
        AudioSequence audio = new AudioSequence(new ArrayList<>(segment.audioChunks), segment.format);
        callback.onSynthesis(seq.intValue(), audio);
        if (segment.segment != null && segment.translation != null) {
            SegmentResult result = new SegmentResult(seq.intValue(), segment.segment, segment.translation, audio);
            callback.onResult(result);
        }
        segments.remove(seq);
        completeIfDone();
    }

    /**
     * Appends the detail after " - " only when it has a non-whitespace code point. Message "x"
     * with detail "  " stays "x", and with detail "y" it becomes "x - y". The error then fails the
     * session.
     */
    public void onServerError(JSONObject json) {
        String msg = json.optString("message", "Unknown error");
        String detail = json.optString("detail", null);
        if (detail != null) {
            boolean hasContent = false;
            for (int i = 0; i < detail.length();) {
                int codePoint = detail.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    hasContent = true;
                    break;
                }
                i += Character.charCount(codePoint);
            }
            if (hasContent) {
                msg = msg + " - " + detail;
            }
        }
        InterpretProvider.logger(provider).warn("Interpret server error: " + msg);
        fail(new IllegalStateException(msg));
    }
}
