/*
 * Receives SDK callbacks for one voice-translate session and turns them into channel events, each
 * tagged with the owner and the session id captured by configure. Every event goes through
 * sendSessionEvent, which drops it once a newer session has replaced this one. Several handlers
 * check first, so they also skip local state changes for a stale session. Synthesized audio is
 * routed to the host audio stream, to a raw PCM event, or only to a host-audio-required report,
 * depending on ttsEnabled, hardwareOutput and whether a host bridge exists. playedSegmentIds links
 * per-chunk handling to completion handling.
 */
package app.speech;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ai.obdanix.live.RecognitionResult2;
import ai.obdanix.live.TranslationResult;
import ai.obdanix.live.VoiceTranslateListener;
import ai.obdanix.protocol.AudioChunk2;
import io.github.jaredmdobson.concentus.OpusException;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.LanguageCode;

public final class VoiceTranslateSessionCallback implements VoiceTranslateListener {
    public final VoiceTranslateController controller;

    /**
     * The id from configure, compared with the controller's current id to detect a replaced
     * session.
     */
    public final long sessionId;

    /**
     * The caller's owner or the controller's default owner, echoed on every event.
     */
    public final String sessionOwner;

    public VoiceTranslateSessionCallback(VoiceTranslateController voiceTranslateController,
                                         long j, String str) {
        this.controller = voiceTranslateController;
        this.sessionId = j;
        this.sessionOwner = str;
    }

    @Override
    public final void onAudioEvent(String str, AudioChunk2 audioChunk) throws OpusException {
        Integer channelCount = 1;
        Integer sampleRateHz = 16000;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "segmentId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(audioChunk, "chunk");
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        if (!controller.isCurrentSession(sessionId)) {
            return;
        }
        // The segment is recorded before the TTS check, so it counts as streamed even with TTS
        // off; onTextEvent uses this set to skip segments that already streamed.
        controller.playedSegmentIds.add(str);
        if (controller.ttsEnabled) {
            // With neither hardware output nor a host bridge, nothing is played here; a non-empty
            // chunk only triggers a host-audio-required report.
            if (!controller.hardwareOutput && !NativeHostAudio.hasHostBridge()) {
                ObtuneAudioController playback = controller.playback;
                String channelName = controller.channelName;
                byte[] it = audioChunk.getData();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(it, "getData(...)");
                if (it.length != 0) {
                    playback.reportHostAudioRequired(channelName);
                }
            } else {
                NativeHostAudio hostAudio = controller.audioStream;
                String key = VoiceTranslateController.outputKey(controller, sessionId, str);
                byte[] it2 = audioChunk.getData();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(it2, "getData(...)");
                // Chunks are written to the outputKey stream as 16 kHz mono, whatever format the
                // chunk reports. If the write fails and there is no host bridge, the bytes go to
                // Flutter as a ttsPcmChunk event instead.
                if (!hostAudio.writeAudio(key, it2, 16000, 1) && !NativeHostAudio.hasHostBridge()) {
                    kotlin.Pair[] pairs = new kotlin.Pair[5];
                    pairs[0] = new kotlin.Pair("audio", audioChunk.getData());
                    pairs[1] = new kotlin.Pair("sequence", audioChunk.getSequence());
                    pairs[2] = new kotlin.Pair("sampleRateHz", sampleRateHz);
                    pairs[3] = new kotlin.Pair("channelCount", channelCount);
                    pairs[4] = new kotlin.Pair("isLast", audioChunk.isLast());
                    Map map = kotlin.collections.MapsKt.mapOf(pairs);
                    this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "ttsPcmChunk", map);
                }
            }
        }
        // Each chunk of a current session is also reported as synthesisChunk, whichever TTS path
        // ran above.
        Map map2 = SpeechMaps.toChunkMap(str, audioChunk);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "synthesisChunk", map2);
    }

    @Override
    public final void onClosed() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        String sessionOwner = this.sessionOwner;
        // No check here; sendSessionEvent drops the event if the session was replaced.
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, sessionOwner, "closed");
    }

    /**
     * Handles a completed segment: logs its size, finishes the segment's TTS output by route, then
     * sends synthesisCompleted. The whole handler does nothing for a replaced session.
     */
    @Override
    public final void onTextEvent(String str, AudioSequence audioSequence) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "segmentId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(audioSequence, "synthesisResult");
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        boolean current = controller.isCurrentSession(sessionId);
        Set set = controller.playedSegmentIds;
        if (current) {
            String segmentId = str;
            int chunkCount = audioSequence.getChunks().size();
            Iterable<AudioChunk2> chunks = audioSequence.getChunks();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(chunks, "getChunks(...)");
            int bytesTotal = 0;
            // The summed chunk sizes are used only for the log; chunks of 3200 and 1600 bytes log
            // bytes=4800.
            for (AudioChunk2 it : chunks) {
                bytesTotal += it.getData().length;
            }
            int resultSampleRate = audioSequence.getAudioFormat().getSampleRateHz();
            int resultChannels = audioSequence.getAudioFormat().getChannelCount();
            boolean playedStream = set.contains(segmentId);
            Log.i("VoiceTranslateController",
                    new StringBuilder().append("voice translate complete segment=").append(segmentId).append(" chunks=").append(chunkCount).append(" bytes=").append(bytesTotal).append(" resultSampleRate=").append(resultSampleRate).append(" resultChannels=").append(resultChannels).append(" streamPlaybackSampleRate=").append(16000).append(" playedStream=").append(playedStream).toString());
            if (controller.ttsEnabled) {
                if (!controller.hardwareOutput && !NativeHostAudio.hasHostBridge()) {
                    // Only segments that never streamed through onAudioEvent are walked, in
                    // SortComparator order, and each non-empty chunk triggers a
                    // host-audio-required report.
                    if (!set.contains(segmentId)) {
                        List<AudioChunk2> list = audioSequence.getChunks();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(list, "getChunks(...)");
                        for (AudioChunk2 element : (List<AudioChunk2>) kotlin.collections.CollectionsKt.sortedWith(list, new SortComparator(4))) {
                            ObtuneAudioController playback = controller.playback;
                            String channelName = controller.channelName;
                            byte[] it4 = element.getData();
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(it4, "getData(...)");
                            audioSequence.getAudioFormat().getSampleRateHz();
                            audioSequence.getAudioFormat().getChannelCount();
                            if (it4.length == 0) {
                                continue;
                            }
                            playback.reportHostAudioRequired(channelName);
                        }
                    }
                } else if (NativeHostAudio.hasHostBridge()) {
                    controller.audioStream.finishOutput(VoiceTranslateController.outputKey(controller, sessionId, segmentId));
                } else {
                    kotlin.Pair[] pairs = new kotlin.Pair[2];
                    Integer sampleRateHz = 16000;
                    pairs[0] = new kotlin.Pair("sampleRateHz", sampleRateHz);
                    Integer channelCount = 1;
                    pairs[1] = new kotlin.Pair("channelCount", channelCount);
                    Map map = kotlin.collections.MapsKt.mapOf(pairs);
                    this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "ttsPcmComplete", map);
                }
            }
            // Sent for every segment of a current session, whatever the TTS routing did.
            Map map = SpeechMaps.toAudioMap(str, audioSequence);
            this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "synthesisCompleted", map);
            if (controller.ttsEnabled && !controller.hardwareOutput) {
                NativeHostAudio.hasHostBridge();
            }
        }
    }

    @Override
    public final void onError(Throwable th) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(th, "error");
        // The error is forwarded as a SpeechMaps map, and no local state is touched.
        Map map = SpeechMaps.toErrorMap(th);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "error", map);
    }

    @Override
    public final void onFinish() {
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        // Same recorder call as onFinishWithId but with no record id, taken under the lock that
        // resetSession also uses.
        AsrDebugRecorder recognitionState = controller.recognitionState;
        synchronized (recognitionState) {
            recognitionState.addRecordId(null);
        }
        VoiceTranslateController.sendEmptyEvent(this.controller, this.sessionId, this.sessionOwner, "recordingStopped");
    }

    @Override
    public final void onConnected() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        String sessionOwner = this.sessionOwner;
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, sessionOwner, "connected");
    }

    @Override
    public final void onReconnected() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        String sessionOwner = this.sessionOwner;
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, sessionOwner, "reconnected");
    }

    @Override
    public final void onReady() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        if (!controller.isCurrentSession(sessionId)) {
            return;
        }
        // Id-less counterpart of onReadyWithId; it sends recordingStarted with no fields.
        controller.recognitionState.addRecordId(null);
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, this.sessionOwner, "recordingStarted");
    }

    // The SDK has no reconnecting callback; nothing calls this.
    public final void onReconnecting() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        String sessionOwner = this.sessionOwner;
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, sessionOwner, "reconnecting");
    }

    @Override
    public final void onReadyWithId(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "recordId");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        // The record id goes to the debug recorder and is also echoed in the recordingStarted
        // payload.
        controller.recognitionState.addRecordId(str);
        Map map = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("recordId", str));
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recordingStarted", map);
    }

    @Override
    public final void onFinishWithId(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "recordId");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        AsrDebugRecorder recognitionState = controller.recognitionState;
        synchronized (recognitionState) {
            recognitionState.addRecordId(str);
        }
        // Unlike onFinish, this recordingStopped carries the record id.
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recordingStopped", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("recordId", str)));
    }

    /**
     * There is no early check here, so sendSessionEvent alone filters stale sessions. A language
     * tag becomes null when the result has no language.
     */
    @Override
    public final void onTranslation(TranslationResult translationResult) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(translationResult, "event");
        kotlin.Pair sourceText = new kotlin.Pair("sourceText", translationResult.getSourceText());
        kotlin.Pair translatedText = new kotlin.Pair("translatedText", translationResult.getTranslatedText());
        kotlin.Pair isPartial = new kotlin.Pair("isPartial", translationResult.isPartial());
        LanguageCode sourceLanguage = translationResult.getSourceLanguage();
        String sourceTag = sourceLanguage != null ? sourceLanguage.getTag() : null;
        kotlin.Pair sourceLanguagePair = new kotlin.Pair("sourceLanguage", sourceTag);
        LanguageCode targetLanguage = translationResult.getTargetLanguage();
        String targetTag = targetLanguage != null ? targetLanguage.getTag() : null;
        kotlin.Pair[] pairs = new kotlin.Pair[9];
        pairs[0] = sourceText;
        pairs[1] = translatedText;
        pairs[2] = isPartial;
        pairs[3] = sourceLanguagePair;
        pairs[4] = new kotlin.Pair("targetLanguage", targetTag);
        pairs[5] = new kotlin.Pair("segmentId", translationResult.getSegmentId());
        pairs[6] = new kotlin.Pair("recordId", translationResult.getRecordId());
        pairs[7] = new kotlin.Pair("recordStartMs", translationResult.getRecordStartMs());
        pairs[8] = new kotlin.Pair("recordEndMs", translationResult.getRecordEndMs());
        Map map = kotlin.collections.MapsKt.mapOf(pairs);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "translation", map);
    }

    @Override
    public final void onPartialRecognition(RecognitionResult2 recognitionResult) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recognitionResult, "event");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        // The same map is given to the recorder as partial text and sent to Flutter, so both see
        // identical fields.
        Map map = SpeechMaps.toRecordResultMap(recognitionResult);
        controller.recognitionState.updatePartialText(map);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recognitionPartial", map);
    }

    @Override
    public final void onRecognition(RecognitionResult2 recognitionResult) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recognitionResult, "event");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        // Final results go to addRecognitionResult rather than updatePartialText, using the same
        // SpeechMaps conversion as partial results.
        Map map = SpeechMaps.toRecordResultMap(recognitionResult);
        controller.recognitionState.addRecognitionResult(map);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recognitionFinal", map);
    }

}
