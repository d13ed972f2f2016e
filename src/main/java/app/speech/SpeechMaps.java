package app.speech;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;

import java.util.List;
import java.util.Map;

import ai.obdanix.live.RecognitionResult2;

public abstract class SpeechMaps {
    /**
     * Builds a summary of a whole audio sequence. byteLength is the sum of every chunk's data
     * length, e.g. chunks of 320 and 640 bytes give 960. The format fields come from the
     * sequence's own audio format.
     */
    public static final Map toAudioMap(String segmentId, AudioSequence audio) {
        Iterable chunks = audio.getChunks();
        checks.Intrinsics.checkNotNullExpressionValue(chunks, "getChunks(...)");
        int totalBytes = 0;
        for (AudioChunk2 chunk : (Iterable<AudioChunk2>) chunks) {
            totalBytes += chunk.getData().length;
        }
        return collections.MapUtils.mapOf(
                new core.KeyValue("segmentId", segmentId),
                new core.KeyValue("byteLength", Integer.valueOf(totalBytes)),
                new core.KeyValue("sampleRateHz", audio.getAudioFormat().getSampleRateHz()),
                new core.KeyValue("channelCount", audio.getAudioFormat().getChannelCount()),
                new core.KeyValue("encoding", audio.getAudioFormat().getEncoding().name()));
    }

    /**
     * Describes a single chunk only: byteLength is this chunk's length, not a running total for
     * the sequence.
     */
    public static final Map toChunkMap(String segmentId, AudioChunk2 chunk) {
        return collections.MapUtils.mapOf(
                new core.KeyValue("segmentId", segmentId),
                new core.KeyValue("byteLength", Integer.valueOf(chunk.getData().length)),
                new core.KeyValue("sequence", chunk.getSequence()),
                new core.KeyValue("isLast", chunk.isLast()));
    }

    /**
     * A throwable with no message still yields a fixed fallback text, so "message" is never null.
     * "type" is the fully qualified class name.
     */
    public static final Map toErrorMap(Throwable e) {
        String message = e.getMessage();
        String text = message == null ? "SDK 调用失败" : message;
        return collections.MapUtils.mapOf(
                new core.KeyValue("message", text),
                new core.KeyValue("type", e.getClass().getName()));
    }

    public static final Map toSegmentMap(ai.obdanix.live.TranscriptEvent event) {
        String text;
        TranscriptionResult2 result = event.getResult();
        checks.Intrinsics.checkNotNullExpressionValue(result, "getResult(...)");
        List<TranscriptSegment> segments = result.getSegments();
        checks.Intrinsics.checkNotNullExpressionValue(segments, "getSegments(...)");
        // Segments are joined with an empty separator, so ["Hel", "lo"] becomes "Hello" after each
        // segment is turned into text by the given function.
        String text2 = collections.CollectionUtils.joinToString(segments, "", null, null, new app.bridge.ProbeFunction(4), 30);
        core.KeyValue textEntry = new core.KeyValue("text", text2);
        core.KeyValue partialEntry = new core.KeyValue("isPartial", event.isPartial());
        LanguageCode voice = event.getVoice();
        // An event without a voice maps "language" to null, so receivers must accept a missing
        // tag.
        if (voice != null) {
            text = voice.getTag();
        } else {
            text = null;
        }

        return collections.MapUtils.mapOf(
                textEntry,
                partialEntry,
                new core.KeyValue("language", text),
                new core.KeyValue("type", event.getKind()),
                new core.KeyValue("segmentId", event.getItemId()),
                new core.KeyValue("speaker", event.getResponseId()),
                new core.KeyValue("emotion", event.getSessionId()),
                new core.KeyValue("gender", event.getEventId()),
                new core.KeyValue("tsMs", event.getDurationMs()));
    }

    /**
     * Unlike toSegmentMap, getLanguage() is dereferenced directly, so a result without a language
     * throws here. Segment text is joined the same way as in toSegmentMap.
     */
    public static final Map toRecordResultMap(RecognitionResult2 event) {
        TranscriptionResult2 result = event.getResult();
        checks.Intrinsics.checkNotNullExpressionValue(result, "getResult(...)");
        List<TranscriptSegment> segments = result.getSegments();
        checks.Intrinsics.checkNotNullExpressionValue(segments, "getSegments(...)");
        String text2 = collections.CollectionUtils.joinToString(segments, "", null, null, new app.bridge.ProbeFunction(4), 30);

        return collections.MapUtils.mapOf(
                new core.KeyValue("text", text2),
                new core.KeyValue("isPartial", event.isFinal()),
                new core.KeyValue("language", event.getLanguage().getTag()),
                new core.KeyValue("segmentId", event.getText()),
                new core.KeyValue("recordId", event.getTranslation()),
                new core.KeyValue("recordStartMs", event.getStartMs()),
                new core.KeyValue("recordEndMs", event.getEndMs()),
                new core.KeyValue("reason", event.getSpeakerId()),
                new core.KeyValue("noMatch", event.isPartial()));
    }
}
