/*
 * A mutable record in which the constructor fixes the identifiers, language, source, start time
 * and four file paths. Other code writes the rest directly through public fields: three audio byte
 * buffers with optional byte counts, record and segment identifiers, collected segments, and the
 * latest recognition text, reason, status and timing. The constructor also starts the status at
 * "recording". equals, hashCode and toString each cover every field, so comparisons and hashes
 * follow the round's current contents.
 */
package app.speech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * It has public mutable fields and no setters, and nothing here synchronizes access, so any holder
 * of a reference can change the round at any time.
 */
public final class DebugRound {
    public final File audioFile;
    public ByteArrayOutputStream farAudio = new ByteArrayOutputStream();
    /**
     * Boxed and null until assigned; null hashes as 0 and prints as "null".
     */
    public Integer farAudioBytes;
    public final File farAudioFile;
    public final boolean aggregateAcrossRecordingStops;
    public ByteArrayOutputStream audio = new ByteArrayOutputStream();
    public Integer audioBytes;
    public final File metadataFile;
    public final File rawAudioFile;
    public ByteArrayOutputStream rawAudio = new ByteArrayOutputStream();
    public Integer rawAudioBytes;
    public boolean hasFarReference;
    public String finishReason;
    public Date stoppedAt;
    public String partialText;
    public String recognitionLanguage;
    public String recognitionReason;
    /**
     * hashCode reads this without a null check, so it must never be set to null.
     */
    public String recognitionStatus;
    public String recognitionText;
    public Boolean noMatch;
    public Long recordStartMs;
    public Long recordEndMs;
    public Date finalReceivedAt;
    public String recordId;
    /**
     * Starts at 1 rather than 0, and like every other field it takes part in equals and hashCode.
     */
    public int nextAnonymousFinalNumber = 1;
    /**
     * Raw-typed, insertion-ordered set: duplicates are dropped, iteration and toString follow
     * first insertion, and nothing checks element types at compile time.
     */
    public final LinkedHashSet recordIds = new LinkedHashSet();
    /**
     * Raw-typed map that keeps insertion order; putting an existing key again replaces its value
     * without moving the entry.
     */
    public final LinkedHashMap recognitionSegments = new LinkedHashMap();
    public final LinkedHashSet segmentIds = new LinkedHashSet();
    /**
     * The reference is final but Date is mutable, so its time can still change, and with it equals
     * and hashCode.
     */
    public final Date startedAt;
    public String segmentId;
    public final String localRoundId;
    public final String requestId;
    public final String sourceLanguage;
    public String source;

    /**
     * Arguments are stored unchecked. hashCode dereferences localRoundId, startedAt and the four
     * files, so a null for any of them makes hashCode throw NullPointerException, while equals and
     * toString still work.
     */
    public DebugRound(String localRoundId, String requestId, String sourceLanguage,
                      boolean aggregateAcrossRecordingStops, String source, Date startedAt,
                      File audioFile, File rawAudioFile, File farAudioFile, File metadataFile) {
        this.localRoundId = localRoundId;
        this.requestId = requestId;
        this.sourceLanguage = sourceLanguage;
        this.aggregateAcrossRecordingStops = aggregateAcrossRecordingStops;
        this.source = source;
        this.startedAt = startedAt;
        this.audioFile = audioFile;
        this.rawAudioFile = rawAudioFile;
        this.farAudioFile = farAudioFile;
        this.metadataFile = metadataFile;
        // Without this seed, hashCode would throw on a fresh round because it reads the status
        // with no null check.
        this.recognitionStatus = "recording";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DebugRound)) {
            return false;
        }
        DebugRound other = (DebugRound) o;
        // Sets and the map compare by contents, and Date and File by value. The three
        // ByteArrayOutputStream buffers compare by identity, since that class does not override
        // equals.
        return kotlin.jvm.internal.Intrinsics.areEqual(localRoundId, other.localRoundId) && kotlin.jvm.internal.Intrinsics.areEqual(requestId, other.requestId)
                && kotlin.jvm.internal.Intrinsics.areEqual(sourceLanguage, other.sourceLanguage)
                && aggregateAcrossRecordingStops == other.aggregateAcrossRecordingStops
                && kotlin.jvm.internal.Intrinsics.areEqual(source, other.source) && kotlin.jvm.internal.Intrinsics.areEqual(startedAt, other.startedAt)
                && kotlin.jvm.internal.Intrinsics.areEqual(audioFile, other.audioFile) && kotlin.jvm.internal.Intrinsics.areEqual(rawAudioFile, other.rawAudioFile)
                && kotlin.jvm.internal.Intrinsics.areEqual(farAudioFile, other.farAudioFile) && kotlin.jvm.internal.Intrinsics.areEqual(metadataFile, other.metadataFile)
                && kotlin.jvm.internal.Intrinsics.areEqual(stoppedAt, other.stoppedAt) && kotlin.jvm.internal.Intrinsics.areEqual(finishReason, other.finishReason)
                && kotlin.jvm.internal.Intrinsics.areEqual(audio, other.audio) && kotlin.jvm.internal.Intrinsics.areEqual(audioBytes, other.audioBytes)
                && kotlin.jvm.internal.Intrinsics.areEqual(rawAudio, other.rawAudio) && kotlin.jvm.internal.Intrinsics.areEqual(rawAudioBytes, other.rawAudioBytes)
                && kotlin.jvm.internal.Intrinsics.areEqual(farAudio, other.farAudio) && kotlin.jvm.internal.Intrinsics.areEqual(farAudioBytes, other.farAudioBytes)
                && hasFarReference == other.hasFarReference && kotlin.jvm.internal.Intrinsics.areEqual(recordId, other.recordId)
                && kotlin.jvm.internal.Intrinsics.areEqual(recordIds, other.recordIds) && kotlin.jvm.internal.Intrinsics.areEqual(segmentId, other.segmentId)
                && kotlin.jvm.internal.Intrinsics.areEqual(segmentIds, other.segmentIds)
                && kotlin.jvm.internal.Intrinsics.areEqual(recognitionSegments, other.recognitionSegments)
                && nextAnonymousFinalNumber == other.nextAnonymousFinalNumber
                && kotlin.jvm.internal.Intrinsics.areEqual(partialText, other.partialText) && kotlin.jvm.internal.Intrinsics.areEqual(recognitionText, other.recognitionText)
                && kotlin.jvm.internal.Intrinsics.areEqual(recognitionLanguage, other.recognitionLanguage)
                && kotlin.jvm.internal.Intrinsics.areEqual(recognitionReason, other.recognitionReason) && kotlin.jvm.internal.Intrinsics.areEqual(noMatch, other.noMatch)
                && kotlin.jvm.internal.Intrinsics.areEqual(recordStartMs, other.recordStartMs) && kotlin.jvm.internal.Intrinsics.areEqual(recordEndMs, other.recordEndMs)
                && kotlin.jvm.internal.Intrinsics.areEqual(finalReceivedAt, other.finalReceivedAt)
                && kotlin.jvm.internal.Intrinsics.areEqual(recognitionStatus, other.recognitionStatus);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in as result = (result + fieldHash) * 31, and int overflow wraps
        // silently. For example, localRoundId "a" (hash 97) with a null requestId gives (97 * 31 +
        // 0) * 31 = 93217 before sourceLanguage is added.
        int result = (localRoundId.hashCode() * 31 + (requestId == null ? 0 : requestId.hashCode())) * 31;
        result = (result + (sourceLanguage == null ? 0 : sourceLanguage.hashCode())) * 31;
        // Boolean.hashCode yields 1231 for true and 1237 for false.
        result = (Boolean.hashCode(aggregateAcrossRecordingStops) + result) * 31;
        result = (result + (source == null ? 0 : source.hashCode())) * 31;
        result = (startedAt.hashCode() + result) * 31;
        result = (audioFile.hashCode() + result) * 31;
        result = (rawAudioFile.hashCode() + result) * 31;
        result = (farAudioFile.hashCode() + result) * 31;
        result = (metadataFile.hashCode() + result) * 31;
        result = (result + (stoppedAt == null ? 0 : stoppedAt.hashCode())) * 31;
        result = (result + (finishReason == null ? 0 : finishReason.hashCode())) * 31;
        // The buffers contribute identity hash codes, which matches the identity comparison in
        // equals, so equal rounds still hash alike.
        result = (result + (audio == null ? 0 : audio.hashCode())) * 31;
        result = (result + (audioBytes == null ? 0 : audioBytes.hashCode())) * 31;
        result = (result + (rawAudio == null ? 0 : rawAudio.hashCode())) * 31;
        result = (result + (rawAudioBytes == null ? 0 : rawAudioBytes.hashCode())) * 31;
        result = (result + (farAudio == null ? 0 : farAudio.hashCode())) * 31;
        result = (result + (farAudioBytes == null ? 0 : farAudioBytes.hashCode())) * 31;
        result = (Boolean.hashCode(hasFarReference) + result) * 31;
        result = (result + (recordId == null ? 0 : recordId.hashCode())) * 31;
        // The sets and the map are hashed by content without null checks; they are final and
        // initialised at declaration, so they are never null.
        result = (recordIds.hashCode() + result) * 31;
        result = (result + (segmentId == null ? 0 : segmentId.hashCode())) * 31;
        result = (segmentIds.hashCode() + result) * 31;
        result = (recognitionSegments.hashCode() + result) * 31;
        result = (result + Integer.hashCode(nextAnonymousFinalNumber)) * 31;
        result = (result + (partialText == null ? 0 : partialText.hashCode())) * 31;
        result = (result + (recognitionText == null ? 0 : recognitionText.hashCode())) * 31;
        result = (result + (recognitionLanguage == null ? 0 : recognitionLanguage.hashCode())) * 31;
        result = (result + (recognitionReason == null ? 0 : recognitionReason.hashCode())) * 31;
        result = (result + (noMatch == null ? 0 : noMatch.hashCode())) * 31;
        result = (result + (recordStartMs == null ? 0 : recordStartMs.hashCode())) * 31;
        result = (result + (recordEndMs == null ? 0 : recordEndMs.hashCode())) * 31;
        result = (result + (finalReceivedAt == null ? 0 : finalReceivedAt.hashCode())) * 31;
        // The last field is added without the final multiply. Every mutable field feeds the hash,
        // so a round held in a HashSet or used as a HashMap key must not change while it is
        // stored, or lookups miss it.
        return recognitionStatus.hashCode() + result;
    }

    @Override
    public final String toString() {
        // ByteArrayOutputStream.toString decodes the buffered bytes with the platform default
        // charset, so the text holds the raw buffer contents and grows with the recorded data.
        return new StringBuilder("DebugRound(localRoundId=").append(localRoundId).append(", requestId=").append(requestId).append(", sourceLanguage=").append(sourceLanguage)
                .append(", aggregateAcrossRecordingStops=").append(aggregateAcrossRecordingStops).append(", source=").append(source)
                .append(", startedAt=").append(startedAt).append(", audioFile=").append(audioFile).append(", rawAudioFile=").append(rawAudioFile)
                .append(", farAudioFile=").append(farAudioFile).append(", metadataFile=").append(metadataFile).append(", stoppedAt=")
                .append(stoppedAt).append(", finishReason=").append(finishReason).append(", audio=").append(audio).append(", audioBytes=")
                .append(audioBytes).append(", rawAudio=").append(rawAudio).append(", rawAudioBytes=").append(rawAudioBytes).append(", farAudio=")
                .append(farAudio).append(", farAudioBytes=").append(farAudioBytes).append(", hasFarReference=").append(hasFarReference)
                .append(", recordId=").append(recordId).append(", recordIds=").append(recordIds).append(", segmentId=").append(segmentId)
                .append(", segmentIds=").append(segmentIds).append(", recognitionSegments=").append(recognitionSegments)
                .append(", nextAnonymousFinalNumber=").append(nextAnonymousFinalNumber).append(", partialText=").append(partialText)
                .append(", recognitionText=").append(recognitionText).append(", recognitionLanguage=").append(recognitionLanguage)
                .append(", recognitionReason=").append(recognitionReason).append(", noMatch=").append(noMatch).append(", recordStartMs=")
                .append(recordStartMs).append(", recordEndMs=").append(recordEndMs).append(", finalReceivedAt=").append(finalReceivedAt)
                .append(", recognitionStatus=").append(recognitionStatus).append(")").toString();
    }
}
