package app.speech;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import live.RecognitionResult;
import ai.obdanix.live.TranslationResult;
import ai.obdanix.live.VoiceTranslateListener;
import protocol.AudioChunk;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.LanguageCode;

/**
 * Listener for one session, fixed to the session id and owner it was built with. Every event goes
 * through sendSessionEvent, which drops it once the controller has moved to a newer session id.
 */
public final class VoiceTranslateSessionCallback implements VoiceTranslateListener {
    public final VoiceTranslateController controller;

    public final long sessionId;

    public final String sessionOwner;

    public VoiceTranslateSessionCallback(VoiceTranslateController voiceTranslateController,
                                         long j, String str) {
        this.controller = voiceTranslateController;
        this.sessionId = j;
        this.sessionOwner = str;
    }

    @Override
    public final void onSynthesisChunk(String str, AudioChunk audioChunk) throws A5.v_2 {
        Integer channelCount = 1;
        Integer sampleRateHz = 16000;
        W3.j_2.e(str, "segmentId");
        W3.j_2.e(audioChunk, "chunk");
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        // configure raises the controller's id before closing the old session, so late callbacks
        // from a replaced session stop here.
        if (!controller.isCurrentSession(sessionId)) {
            return;
        }
        // Marks the segment as already streamed, so onSynthesisCompleted does not report its
        // chunks a second time. The set is cleared only by resetSession and configure.
        controller.playedSegmentIds.add(str);
        if (controller.ttsEnabled) {
            // With neither hardware output nor a ready host, no PCM is written. Each non-empty
            // chunk only reports that host audio is required.
            if (!controller.hardwareOutput && !NativeHostAudio.isHostReady()) {
                AudioPlaybackController playback = controller.playback;
                String channelName = controller.channelName;
                byte[] it = audioChunk.getAudioData();
                W3.j_2.d(it, "getAudioData(...)");
                if (it.length != 0) {
                    playback.reportHostAudioRequired(channelName);
                }
            } else {
                NativeHostAudio hostAudio = controller.audioStream;
                // The key starts with channelName, a colon, the session id and a colon, so
                // resetSession's prefix stop reaches every segment's stream.
                String key = VoiceTranslateController.outputKey(controller, sessionId, str);
                byte[] it2 = audioChunk.getAudioData();
                W3.j_2.d(it2, "getAudioData(...)");
                // If the native write fails and the host is not ready, the PCM goes to the event
                // sink instead. It is labelled 16 kHz mono; the chunk's own format is not
                // consulted.
                if (!hostAudio.writeAudio(key, it2, 16000, 1) && !NativeHostAudio.isHostReady()) {
                    H3.h_2[] pairs = new H3.h_2[5];
                    pairs[0] = new H3.h_2("audio", audioChunk.getAudioData());
                    pairs[1] = new H3.h_2("sequence", audioChunk.getSequence());
                    pairs[2] = new H3.h_2("sampleRateHz", sampleRateHz);
                    pairs[3] = new H3.h_2("channelCount", channelCount);
                    pairs[4] = new H3.h_2("isLast", audioChunk.isLast());
                    Map map = I3.A_2.L(pairs);
                    this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "ttsPcmChunk", map);
                }
            }
        }
        // Sent for every chunk of the current session, whether or not TTS playback is enabled.
        Map map2 = SpeechMaps.toChunkMap(str, audioChunk);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "synthesisChunk", map2);
    }

    @Override
    public final void onClosed() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        String sessionOwner = this.sessionOwner;
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, sessionOwner, "closed");
    }

    @Override
    public final void onSynthesisCompleted(String str, AudioSequence audioSequence) {
        W3.j_2.e(str, "segmentId");
        W3.j_2.e(audioSequence, "synthesisResult");
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        boolean current = controller.isCurrentSession(sessionId);
        Set set = controller.playedSegmentIds;
        if (current) {
            String segmentId = str;
            int chunkCount = audioSequence.getChunks().size();
            Iterable<AudioChunk> chunks = audioSequence.getChunks();
            W3.j_2.d(chunks, "getChunks(...)");
            int bytesTotal = 0;
            for (AudioChunk it : chunks) {
                bytesTotal += it.getAudioData().length;
            }
            int resultSampleRate = audioSequence.getAudioFormat().getSampleRate();
            int resultChannels = audioSequence.getAudioFormat().getChannels();
            // True only if onSynthesisChunk saw this segment, that is, if it was streamed chunk by
            // chunk.
            boolean playedStream = set.contains(segmentId);
            Log.i("VoiceTranslateController",
                    new StringBuilder().append("voice translate complete segment=").append(segmentId).append(" chunks=").append(chunkCount).append(" bytes=").append(bytesTotal).append(" resultSampleRate=").append(resultSampleRate).append(" resultChannels=").append(resultChannels).append(" streamPlaybackSampleRate=").append(16000).append(" playedStream=").append(playedStream).toString());
            if (controller.ttsEnabled) {
                if (!controller.hardwareOutput && !NativeHostAudio.isHostReady()) {
                    // Only segments that never streamed are reported here, in ChunkComparator
                    // order. Empty chunks are skipped, as on the streaming path.
                    if (!set.contains(segmentId)) {
                        List<AudioChunk> list = audioSequence.getChunks();
                        W3.j_2.d(list, "getChunks(...)");
                        for (AudioChunk element : (List<AudioChunk>) I3.n_2.o0(list, new ChunkComparator(4))) {
                            AudioPlaybackController playback = controller.playback;
                            String channelName = controller.channelName;
                            byte[] it4 = element.getAudioData();
                            W3.j_2.d(it4, "getAudioData(...)");
                            audioSequence.getAudioFormat().getSampleRate();
                            audioSequence.getAudioFormat().getChannels();
                            if (it4.length == 0) {
                                continue;
                            }
                            playback.reportHostAudioRequired(channelName);
                        }
                    }
                } else if (NativeHostAudio.isHostReady()) {
                    // Closes the per-segment output that writeAudio opened under the same key.
                    controller.audioStream.finishOutput(VoiceTranslateController.outputKey(controller, sessionId, segmentId));
                } else {
                    // Reached when hardware output is on but the host is not ready. This tells the
                    // sink that the PCM stream it got as ttsPcmChunk is complete.
                    H3.h_2[] pairs = new H3.h_2[2];
                    Integer sampleRateHz = 16000;
                    pairs[0] = new H3.h_2("sampleRateHz", sampleRateHz);
                    Integer channelCount = 1;
                    pairs[1] = new H3.h_2("channelCount", channelCount);
                    Map map = I3.A_2.L(pairs);
                    this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "ttsPcmComplete", map);
                }
            }
            // Emitted whether or not TTS is enabled.
            Map map = SpeechMaps.toAudioMap(str, audioSequence);
            this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "synthesisCompleted", map);
            if (controller.ttsEnabled && !controller.hardwareOutput) {
                NativeHostAudio.isHostReady();
            }
        }
    }

    @Override
    public final void onError(Throwable th) {
        // No session check here; sendSessionEvent drops errors from a stale session.
        W3.j_2.e(th, "error");
        Map map = SpeechMaps.toErrorMap(th);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "error", map);
    }

    @Override
    public final void onRecordingStopped() {
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        AsrDebugRecorder recognitionState = controller.recognitionState;
        // Only the record id is cleared. recordingStopped still follows for the current session.
        synchronized (recognitionState) {
            recognitionState.setRecordId(null);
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
    public final void onRecordingStarted() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        if (!controller.isCurrentSession(sessionId)) {
            return;
        }
        // The plain start clears any earlier record id; onRecordingStartedWithId sets one instead.
        controller.recognitionState.setRecordId(null);
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, this.sessionOwner, "recordingStarted");
    }

    @Override
    public final void onReconnecting() {
        VoiceTranslateController controller = this.controller;
        long sessionId = this.sessionId;
        String sessionOwner = this.sessionOwner;
        VoiceTranslateController.sendEmptyEvent(controller, sessionId, sessionOwner, "reconnecting");
    }

    @Override
    public final void onRecordingStartedWithId(String str) {
        W3.j_2.e(str, "recordId");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        controller.recognitionState.setRecordId(str);
        Map map = I3.A_2.K(new H3.h_2("recordId", str));
        // Uses the same event name as onRecordingStarted, with a recordId field added.
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recordingStarted", map);
    }

    @Override
    public final void onRecordingStoppedWithId(String str) {
        W3.j_2.e(str, "recordId");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        AsrDebugRecorder recognitionState = controller.recognitionState;
        synchronized (recognitionState) {
            recognitionState.setRecordId(str);
        }
        // Uses the same event name as onRecordingStopped, with a recordId field added.
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recordingStopped", I3.A_2.K(new H3.h_2("recordId", str)));
    }

    @Override
    public final void onTranslation(TranslationResult translationResult) {
        W3.j_2.e(translationResult, "event");
        H3.h_2 sourceText = new H3.h_2("sourceText", translationResult.getSourceText());
        H3.h_2 translatedText = new H3.h_2("translatedText", translationResult.getTranslatedText());
        H3.h_2 isPartial = new H3.h_2("isPartial", translationResult.isPartial());
        LanguageCode sourceLanguage = translationResult.getSourceLanguage();
        // The language fields are null when the result carries no LanguageCode.
        String sourceTag = sourceLanguage != null ? sourceLanguage.getTag() : null;
        H3.h_2 sourceLanguagePair = new H3.h_2("sourceLanguage", sourceTag);
        LanguageCode targetLanguage = translationResult.getTargetLanguage();
        String targetTag = targetLanguage != null ? targetLanguage.getTag() : null;
        H3.h_2[] pairs = new H3.h_2[9];
        pairs[0] = sourceText;
        pairs[1] = translatedText;
        pairs[2] = isPartial;
        pairs[3] = sourceLanguagePair;
        pairs[4] = new H3.h_2("targetLanguage", targetTag);
        pairs[5] = new H3.h_2("segmentId", translationResult.getSegmentId());
        pairs[6] = new H3.h_2("recordId", translationResult.getRecordId());
        pairs[7] = new H3.h_2("recordStartMs", translationResult.getRecordStartMs());
        pairs[8] = new H3.h_2("recordEndMs", translationResult.getRecordEndMs());
        Map map = I3.A_2.L(pairs);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "translation", map);
    }

    @Override
    public final void onRecognitionPartial(RecognitionResult recognitionResult) {
        W3.j_2.e(recognitionResult, "event");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        Map map = SpeechMaps.toRecordResultMap(recognitionResult);
        // A partial result only updates the in-progress text. Final results are added through
        // addRecognitionResult.
        controller.recognitionState.updatePartialText(map);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recognitionPartial", map);
    }

    @Override
    public final void onRecognitionFinal(RecognitionResult recognitionResult) {
        W3.j_2.e(recognitionResult, "event");
        VoiceTranslateController controller = this.controller;
        if (!controller.isCurrentSession(this.sessionId)) {
            return;
        }
        Map map = SpeechMaps.toRecordResultMap(recognitionResult);
        controller.recognitionState.addRecognitionResult(map);
        this.controller.sendSessionEvent(this.sessionId, this.sessionOwner, "recognitionFinal", map);
    }

}
