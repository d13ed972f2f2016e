/*
 * Converts SDK audio, transcript, recognition and error objects into plain Maps that can be sent
 * over a Flutter channel. Each helper builds its map with Kotlin mapOf from Pairs, so keys keep
 * the order they are listed in. Lengths are counted in bytes of chunk data, and text is built by
 * joining transcript segments.
 */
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
     * byteLength is the sum of every chunk's data length. For example, chunks of 320 and 640 bytes
     * give 960, and a sequence with no chunks gives 0. The sum is held in an int. The format
     * fields come straight from the sequence's audio format, with encoding given as its enum name.
     */
    public static final Map toAudioMap(String segmentId, AudioSequence audio) {
        Iterable chunks = audio.getChunks();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(chunks, "getChunks(...)");
        int totalBytes = 0;
        for (AudioChunk2 chunk : (Iterable<AudioChunk2>) chunks) {
            totalBytes += chunk.getData().length;
        }
        return kotlin.collections.MapsKt.mapOf(
                new kotlin.Pair("segmentId", segmentId),
                new kotlin.Pair("byteLength", Integer.valueOf(totalBytes)),
                new kotlin.Pair("sampleRateHz", audio.getAudioFormat().getSampleRateHz()),
                new kotlin.Pair("channelCount", audio.getAudioFormat().getChannelCount()),
                new kotlin.Pair("encoding", audio.getAudioFormat().getEncoding().name()));
    }

    /**
     * Describes one chunk: its byte count, its sequence value and whether it is marked last,
     * tagged with the given segmentId.
     */
    public static final Map toChunkMap(String segmentId, AudioChunk2 chunk) {
        return kotlin.collections.MapsKt.mapOf(
                new kotlin.Pair("segmentId", segmentId),
                new kotlin.Pair("byteLength", Integer.valueOf(chunk.getData().length)),
                new kotlin.Pair("sequence", chunk.getSequence()),
                new kotlin.Pair("isLast", chunk.isLast()));
    }

    /**
     * Uses the exception message, or a fixed fallback when that is null. type is the fully
     * qualified class name, for example "java.lang.IllegalStateException".
     */
    public static final Map toErrorMap(Throwable e) {
        String message = e.getMessage();
        String text = message == null ? "SDK 调用失败" : message;
        return kotlin.collections.MapsKt.mapOf(
                new kotlin.Pair("message", text),
                new kotlin.Pair("type", e.getClass().getName()));
    }

    /**
     * text joins all segments with no separator, prefix or postfix. Each segment is mapped by
     * ProbeFunction(4), and the limit of -1 means nothing is truncated.
     */
    public static final Map toSegmentMap(ai.obdanix.live.TranscriptEvent event) {
        String text;
        TranscriptionResult2 result = event.getResult();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "getResult(...)");
        List<TranscriptSegment> segments = result.getSegments();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(segments, "getSegments(...)");
        String text2 = kotlin.collections.CollectionsKt.joinToString(segments, "", "", "", -1, "...", new app.bridge.ProbeFunction(4));
        kotlin.Pair textEntry = new kotlin.Pair("text", text2);
        kotlin.Pair partialEntry = new kotlin.Pair("isPartial", event.isPartial());
        LanguageCode voice = event.getVoice();
        // language is null when the event has no voice. Otherwise it is that code's tag.
        if (voice != null) {
            text = voice.getTag();
        } else {
            text = null;
        }

        return kotlin.collections.MapsKt.mapOf(
                textEntry,
                partialEntry,
                new kotlin.Pair("language", text),
                new kotlin.Pair("type", event.getKind()),
                new kotlin.Pair("segmentId", event.getItemId()),
                new kotlin.Pair("speaker", event.getResponseId()),
                new kotlin.Pair("emotion", event.getSessionId()),
                new kotlin.Pair("gender", event.getEventId()),
                new kotlin.Pair("tsMs", event.getDurationMs()));
    }

    /**
     * Builds text with the same segment join as toSegmentMap. The remaining keys are filled from
     * the event getters in the pairs listed. language calls getLanguage().getTag() with no null
     * check.
     */
    public static final Map toRecordResultMap(RecognitionResult2 event) {
        TranscriptionResult2 result = event.getResult();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "getResult(...)");
        List<TranscriptSegment> segments = result.getSegments();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(segments, "getSegments(...)");
        String text2 = kotlin.collections.CollectionsKt.joinToString(segments, "", "", "", -1, "...", new app.bridge.ProbeFunction(4));

        return kotlin.collections.MapsKt.mapOf(
                new kotlin.Pair("text", text2),
                new kotlin.Pair("isPartial", event.isFinal()),
                new kotlin.Pair("language", event.getLanguage().getTag()),
                new kotlin.Pair("segmentId", event.getText()),
                new kotlin.Pair("recordId", event.getTranslation()),
                new kotlin.Pair("recordStartMs", event.getStartMs()),
                new kotlin.Pair("recordEndMs", event.getEndMs()),
                new kotlin.Pair("reason", event.getSpeakerId()),
                new kotlin.Pair("noMatch", event.isPartial()));
    }
}
