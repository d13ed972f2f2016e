/*
 * Relays callbacks from a live chat connection to the owning session as named events tagged with
 * conversationId, and drops every callback whose sessionId no longer equals the session's
 * generation. Streamed audio chunks go to native host audio when hardware output or a host bridge
 * is available; otherwise non-empty chunks only report that host audio is required. On completion
 * the chunks are joined in sequence order, stored as the default segment and in a per-segment
 * cache of at most eight entries, and saved to the TTS cache when pending text exists for the
 * segment. State shared with the session (ttsActive, running, activeStreamKey, ttsSampleRate,
 * segmentIndex) is set by a tts_start protocol frame and by chunk callbacks, read at completion,
 * and reset there.
 */
package app.speech;

import android.util.Log;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import ai.obdanix.live.BotMessageEvent;
import ai.obdanix.live.ChatListener;
import ai.obdanix.live.ContextSettings;
import ai.obdanix.live.FunctionCallEvent;
import ai.obdanix.live.RecognitionIntent;
import ai.obdanix.live.ToolOutputEvent;
import ai.obdanix.live.TranscriptEvent;
import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MultimodalChatListener implements ChatListener {
    /**
     * Generation value this listener was created for; isCurrentSession compares it with the
     * session's current generation.
     */
    public final long sessionId;
    public final MultimodalChatSession controller;
    public final String conversationId;

    public MultimodalChatListener(long sessionId, MultimodalChatSession controller, String conversationId) {
        this.sessionId = sessionId;
        this.controller = controller;
        this.conversationId = conversationId;
    }

    /**
     * Connection lifecycle callbacks each emit one empty event: open gives recordingStarted,
     * cancel gives recordingStopped and complete gives closed.
     */
    @Override
    public void onOpen() {
        if (!isCurrentSession()) {
            return;
        }
        MultimodalChatSession.emitEmptyEvent(this.controller, this.conversationId, "recordingStarted");
    }

    @Override
    public void onCancel() {
        if (!isCurrentSession()) {
            return;
        }
        MultimodalChatSession.emitEmptyEvent(this.controller, this.conversationId, "recordingStopped");
    }

    @Override
    public void onComplete() {
        if (!isCurrentSession()) {
            return;
        }
        MultimodalChatSession.emitEmptyEvent(this.controller, this.conversationId, "closed");
    }

    @Override
    public void onConfigure(AudioChunk2 chunk) throws OpusException {
        Intrinsics.checkNotNullParameter(chunk, "chunk");
        // While ttsActive is set, chunks are dropped entirely, including the synthesisChunk event;
        // the recognition callbacks clear the flag again.
        if (!isCurrentSession() || this.controller.ttsActive) {
            return;
        }
        // Logging is sampled: sequences up to 3, every multiple of 20 and the last chunk, so
        // sequences 1, 2, 3, 20, 40 are logged but 4 to 19 are not.
        if (chunk.getSequence() <= 3 || chunk.getSequence() % 20 == 0 || chunk.isLast()) {
            Log.d("MultimodalChatController", "multimodal chunk sequence=" + chunk.getSequence() + " bytes=" + chunk.getData().length + " isLast=" + chunk.isLast() + " playbackSampleRate=" + this.controller.ttsSampleRate + " hw=" + this.controller.hardwareAudioOutput);
        }
        if (this.controller.hardwareAudioOutput || NativeHostAudio.hasHostBridge()) {
            // Marks that audio was streamed, so onChunk takes the stream's sample rate and channel
            // count instead of the result's format and skips the per-chunk host-audio report.
            this.controller.running = true;
            String activeKey = this.controller.activeStreamKey;
            if (activeKey == null) {
                // Without a segment id from tts_start the key falls back to "default", the same
                // fallback onChunk uses when it finishes the output, so writes and the finish go
                // to one stream.
                activeKey = "default";
            }
            String streamKey = MultimodalChatSession.multimodalOutputKey(this.sessionId, this.controller, activeKey);
            NativeHostAudio host = this.controller.streamRegistry;
            byte[] bytes = chunk.getData();
            Intrinsics.checkNotNullExpressionValue(bytes, "getData(...)");
            // segmentIndex is passed where the fallback event labels the value channelCount. The
            // fallback fires only when the write is refused and no host bridge exists, i.e. in
            // pure hardware-output mode; with a bridge a refused write is not rerouted.
            if (!host.writeAudio(streamKey, bytes, this.controller.ttsSampleRate, this.controller.segmentIndex) && !NativeHostAudio.hasHostBridge()) {
                // The native host did not take the audio, so the PCM goes out as an event instead.
                this.controller.emitEvent(MapsKt.mapOf(new Pair[]{new Pair("audio", chunk.getData()), new Pair("sequence", chunk.getSequence()), new Pair("sampleRateHz", this.controller.ttsSampleRate), new Pair("channelCount", this.controller.segmentIndex), new Pair("isLast", chunk.isLast())}), this.conversationId, "ttsPcmChunk");
            }
        } else {
            // Without hardware output or a bridge nothing is played here; only non-empty chunks
            // report that host audio is required, so an empty final chunk adds no report.
            this.controller.running = true;
            ObtuneAudioController obtuneAudioController = this.controller.controller;
            byte[] audioBytes = chunk.getData();
            Intrinsics.checkNotNullExpressionValue(audioBytes, "getData(...)");
            if (audioBytes.length != 0) {
                obtuneAudioController.reportHostAudioRequired("multimodalChat");
            }
        }
        // Emitted on both branches, after any playback attempt.
        this.controller.emitEvent(SpeechMaps.toChunkMap(null, chunk), this.conversationId, "synthesisChunk");
    }

    @Override
    public void onChunk(AudioSequence synthesisResult) throws IOException {
        Intrinsics.checkNotNullParameter(synthesisResult, "synthesisResult");
        if (!isCurrentSession()) {
            return;
        }
        // An interrupted segment's result is discarded, but running and activeStreamKey are still
        // cleared so the next segment starts fresh; no synthesisCompleted event is sent.
        if (this.controller.ttsActive) {
            this.controller.running = false;
            this.controller.activeStreamKey = null;
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        List<AudioChunk2> resultChunks = synthesisResult.getChunks();
        Intrinsics.checkNotNullExpressionValue(resultChunks, "getChunks(...)");
        // Sorting by sequence makes the joined buffer follow sequence order whatever order the
        // list holds; Long.compare avoids the overflow a subtraction could cause.
        for (AudioChunk2 chunk : CollectionsKt.sortedWith(resultChunks, (first, second) -> Long.compare(first.getSequence(), second.getSequence()))) {
            byteArrayOutputStream.write(chunk.getData());
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        // If audio was streamed, the format announced for the stream is used, so the stored bytes
        // carry the format they were played with; otherwise the result's own format applies.
        CompletedSynthesisAudio audio = new CompletedSynthesisAudio(this.controller.running ? this.controller.ttsSampleRate : synthesisResult.getAudioFormat().getSampleRateHz(), this.controller.running ? this.controller.segmentIndex : synthesisResult.getAudioFormat().getChannelCount(), byteArray);
        String currentKey = this.controller.activeStreamKey;
        LinkedHashMap audioCache = this.controller.segmentCaches;
        // The default segment is replaced on every completion, even when there is no segment key.
        this.controller.defaultSegment = audio;
        // Only a non-blank trimmed key is cached per segment; a null or blank key leaves
        // audioCache untouched.
        String normalizedKey = currentKey != null ? StringsKt.trim(currentKey).toString() : null;
        if (normalizedKey != null) {
            String str = StringsKt.isBlank(normalizedKey) ? null : normalizedKey;
            if (str != null) {
                audioCache.put(str, audio);
                // Keeps at most eight segments, dropping the oldest first.
                while (audioCache.size() > 8) {
                    Set keys = audioCache.keySet();
                    Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
                    Object oldestKey = CollectionsKt.firstOrNull(keys);
                    if (oldestKey == null) {
                        break;
                    } else {
                        audioCache.remove((String) oldestKey);
                    }
                }
            }
        }
        AbstractMap pendingText = this.controller.pendingSegments;
        // Pending text is looked up under the trimmed segment key, or "__latest__" when the key is
        // null or blank; if the first lookup misses, "__latest__" is tried next. Both lookups
        // remove the entry, so pending text is consumed at most once.
        String liveKey = currentKey != null ? StringsKt.trim(currentKey).toString() : null;
        if (liveKey != null) {
            if (StringsKt.isBlank(liveKey)) {
                liveKey = "__latest__";
            }
        } else {
            liveKey = "__latest__";
        }
        Map segmentText = (Map) pendingText.remove(liveKey);
        if (segmentText == null) {
            segmentText = (Map) pendingText.remove("__latest__");
        }
        if (segmentText != null) {
            try {
                // The request is built from the pending text and saveAudio's return value is
                // logged as the byte count.
                Log.i("MultimodalChatController", "cached realtime multimodal speech bytes=" + this.controller.cacheStore.saveAudio(TtsCache.buildRequest(segmentText), audio.bytes) + " segment=" + currentKey);
            } catch (Throwable t) {
                Log.w("MultimodalChatController", "cache realtime multimodal speech failed: " + t.getMessage());
                this.controller.eventSink.postEvent(SpeechMaps.toErrorMap(t), "multimodalChat", "cacheError");
            }
        }
        // Chunk count and total byte count are computed only for the log line below.
        int n = synthesisResult.getChunks().size();
        Iterable<AudioChunk2> allChunks = synthesisResult.getChunks();
        Intrinsics.checkNotNullExpressionValue(allChunks, "getChunks(...)");
        int bytes = 0;
        for (AudioChunk2 item : allChunks) {
            bytes += item.getData().length;
        }
        Log.i("MultimodalChatController", "multimodal complete chunks=" + n + " bytes=" + bytes + " resultSampleRate=" + synthesisResult.getAudioFormat().getSampleRateHz() + " resultChannels=" + synthesisResult.getAudioFormat().getChannelCount() + " streamPlaybackSampleRate=" + this.controller.ttsSampleRate + " playedStream=" + this.controller.running + " hw=" + this.controller.hardwareAudioOutput);
        // With a host bridge the stream under the same key used by onConfigure is finished; with
        // hardware output only, a ttsPcmComplete event carries the stream format instead.
        if (this.controller.hardwareAudioOutput || NativeHostAudio.hasHostBridge()) {
            if (NativeHostAudio.hasHostBridge()) {
                NativeHostAudio nativeHostAudio = this.controller.streamRegistry;
                String activeKey = this.controller.activeStreamKey;
                String outputKey = MultimodalChatSession.multimodalOutputKey(this.sessionId, this.controller, activeKey == null ? "default" : activeKey);
                nativeHostAudio.finishOutput(outputKey);
            } else {
                this.controller.emitEvent(MapsKt.mapOf(new Pair[]{new Pair("sampleRateHz", this.controller.ttsSampleRate), new Pair("channelCount", this.controller.segmentIndex)}), this.conversationId, "ttsPcmComplete");
            }
        } else if (!this.controller.running) {
            List<AudioChunk2> orderedChunks = synthesisResult.getChunks();
            Intrinsics.checkNotNullExpressionValue(orderedChunks, "getChunks(...)");
            List<AudioChunk2> chunks = CollectionsKt.sortedWith(orderedChunks, (first, second) -> Long.compare(first.getSequence(), second.getSequence()));
            for (AudioChunk2 item : chunks) {
                ObtuneAudioController obtuneAudioController = this.controller.controller;
                byte[] chunkBytes = item.getData();
                Intrinsics.checkNotNullExpressionValue(chunkBytes, "getData(...)");
                int sampleRate = synthesisResult.getAudioFormat().getSampleRateHz();
                int channelCount = synthesisResult.getAudioFormat().getChannelCount();
                if (chunkBytes.length != 0) {
                    obtuneAudioController.reportHostAudioRequired("multimodalChat");
                }
            }
        }
        // Reset before synthesisCompleted is emitted, so any handler reacting to that event sees
        // no active stream.
        this.controller.running = false;
        this.controller.activeStreamKey = null;
        this.controller.emitEvent(SpeechMaps.toAudioMap(null, synthesisResult), this.conversationId, "synthesisCompleted");
        if (!this.controller.hardwareAudioOutput) {
            NativeHostAudio.hasHostBridge();
        }
    }

    @Override
    public void onError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        if (!isCurrentSession()) {
            return;
        }
        this.controller.emitEvent(SpeechMaps.toErrorMap(error), this.conversationId, "error");
    }

    @Override
    public void onFrame(ToolOutputEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isCurrentSession()) {
            return;
        }
        MultimodalChatSession session = this.controller;
        // A tts_start frame carries the segment id in its name and a JSON payload with the audio
        // format in its output.
        if (Intrinsics.areEqual(event.getCallId(), "tts_start")) {
            String rawSegmentId = event.getName();
            session.activeStreamKey = rawSegmentId != null ? StringsKt.trim(rawSegmentId).toString() : null;
            // A blank id becomes null so later code falls back to "default" and "__latest__"
            // instead of keying on whitespace.
            if (session.activeStreamKey != null && StringsKt.isBlank(session.activeStreamKey)) {
                session.activeStreamKey = null;
            }
            try {
                JSONObject json = new JSONObject(event.getOutput());
                JSONObject format = json.optJSONObject("format");
                if (format != null) {
                    // optInt defaults to 0 and only positive values overwrite, so a missing, zero
                    // or negative field keeps the previous format; for example
                    // {"format":{"sample_rate":24000}} sets the rate to 24000 and leaves the
                    // channel count unchanged.
                    int sampleRate = format.optInt("sample_rate", 0);
                    int channels = format.optInt("channels", 0);
                    if (sampleRate > 0) {
                        session.ttsSampleRate = Integer.valueOf(sampleRate);
                    }
                    if (channels > 0) {
                        session.segmentIndex = Integer.valueOf(channels);
                    }
                    Log.i("MultimodalChatController", "tts_start format sampleRate=" + session.ttsSampleRate + " channels=" + session.segmentIndex);
                }
            } catch (Throwable re) {
                // A malformed payload is only logged; the segment id is already set and the
                // protocol event below is still emitted.
                Log.w("MultimodalChatController", "failed to parse tts_start format: " + re.getMessage());
            }
        }
        // Every frame, tts_start included, is forwarded as a protocol event with its raw payload.
        session.emitEvent(MapsKt.mapOf(new Pair[]{new Pair("type", event.getCallId()), new Pair("segmentId", event.getName()), new Pair("tsMs", event.getDurationMs()), new Pair("payloadJson", event.getOutput())}), this.conversationId, "protocol");
    }

    @Override
    public void onMetadata(RecognitionIntent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isCurrentSession()) {
            return;
        }
        // Forwards the text event's fields unchanged as a ttsText event.
        this.controller.emitEvent(MapsKt.mapOf(new Pair[]{new Pair("text", event.getText()), new Pair("audioOffsetMs", event.getAudioOffsetMs()), new Pair("index", event.getIndex()), new Pair("isLast", event.isLast()), new Pair("type", event.getType()), new Pair("segmentId", event.getSegmentId()), new Pair("textSegmentId", event.getTextSegmentId()), new Pair("tsMs", event.getTsMs())}), this.conversationId, "ttsText");
    }

    /**
     * Connection state callbacks each emit one empty event: pause gives connected, retry gives
     * reconnected and resume gives reconnecting.
     */
    @Override
    public void onPause() {
        if (!isCurrentSession()) {
            return;
        }
        MultimodalChatSession.emitEmptyEvent(this.controller, this.conversationId, "connected");
    }

    @Override
    public void onRetry() {
        if (!isCurrentSession()) {
            return;
        }
        MultimodalChatSession.emitEmptyEvent(this.controller, this.conversationId, "reconnected");
    }

    @Override
    public void onResume() {
        if (!isCurrentSession()) {
            return;
        }
        MultimodalChatSession.emitEmptyEvent(this.controller, this.conversationId, "reconnecting");
    }

    @Override
    public void onStreamEnd(TranscriptEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isCurrentSession()) {
            return;
        }
        // A partial recognition result clears ttsActive, so audio chunks are handled again, and
        // updates the recorder's partial text before the event is emitted.
        this.controller.ttsActive = false;
        Map payload = SpeechMaps.toSegmentMap(event);
        this.controller.debugRecorder.updatePartialText(payload);
        this.controller.emitEvent(payload, this.conversationId, "recognitionPartial");
    }

    @Override
    public void onStreamStart(TranscriptEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isCurrentSession()) {
            return;
        }
        // A final recognition result also clears ttsActive, but is appended to the recorder as a
        // finished result rather than replacing partial text.
        this.controller.ttsActive = false;
        Map payload = SpeechMaps.toSegmentMap(event);
        this.controller.debugRecorder.addRecognitionResult(payload);
        this.controller.emitEvent(payload, this.conversationId, "recognitionFinal");
    }

    @Override
    public void onText(final String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        if (!isCurrentSession()) {
            return;
        }
        // Stops controller playback and every native stream whose key starts with
        // "multimodalChat:", then reports the interruption with its reason.
        this.controller.controller.stop("multimodalChat");
        this.controller.streamRegistry.stopStreamsWithPrefix("multimodalChat:");
        this.controller.emitEvent(MapsKt.mapOf(new Pair("reason", reason)), this.conversationId, "ttsInterrupted");
    }

    @Override
    public void onToolCall(BotMessageEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isCurrentSession()) {
            return;
        }
        // Forwards the message's text, kind, speaker, source id and duration as a botMessage
        // event.
        this.controller.emitEvent(MapsKt.mapOf(new Pair[]{new Pair("text", event.getText()), new Pair("type", event.getKind()), new Pair("role", event.getSpeaker()), new Pair("segmentId", event.getSourceId()), new Pair("tsMs", event.getDurationMs())}), this.conversationId, "botMessage");
    }

    @Override
    public void onUsage(ContextSettings sessionInfo) {
        Intrinsics.checkNotNullParameter(sessionInfo, "sessionInfo");
        if (!isCurrentSession()) {
            return;
        }
        // Forwards the context settings under sessionId, resumed and historyRounds keys as a
        // session event.
        this.controller.emitEvent(MapsKt.mapOf(new Pair[]{new Pair("sessionId", sessionInfo.getScope()), new Pair("resumed", sessionInfo.isEnabled()), new Pair("historyRounds", sessionInfo.getMaxItems())}), this.conversationId, "session");
    }

    @Override
    public void onWarning(FunctionCallEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isCurrentSession()) {
            return;
        }
        // The event's getters are placed under the keys exactly as written here and sent as a
        // functionCall event.
        this.controller.emitEvent(MapsKt.mapOf(new Pair[]{new Pair("name", event.getId()), new Pair("argumentsJson", event.getName()), new Pair("type", event.getType()), new Pair("segmentId", event.getArguments()), new Pair("tsMs", event.getDurationMs())}), this.conversationId, "functionCall");
    }

    // Callbacks from a superseded session are ignored.
    public final boolean isCurrentSession() {
        // Every callback checks this first, so one from an older generation emits nothing and
        // changes no shared state.
        long generation = this.controller.generation;
        return this.sessionId == generation;
    }
}
