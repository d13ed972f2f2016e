package app.speech;

import app.util.MessageFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Mutable record of one debug recording round: its audio buffers, output files, and the
 * recognition results gathered for it.
 */
public final class DebugRound {
    public final File audioFile;
    public ByteArrayOutputStream farAudio;
    public Integer farAudioBytes;
    public final File farAudioFile;
    public final boolean aggregateAcrossRecordingStops;
    public ByteArrayOutputStream audio;
    public Integer audioBytes;
    public final File metadataFile;
    public final File rawAudioFile;
    public ByteArrayOutputStream rawAudio;
    public Integer rawAudioBytes;
    public boolean hasFarReference;
    public String finishReason;
    public Date stoppedAt;
    public String partialText;
    public String recognitionLanguage;
    public String recognitionReason;
    public String recognitionStatus;
    public String recognitionText;
    public Boolean noMatch;
    public Long recordStartMs;
    public Long recordEndMs;
    public Date finalReceivedAt;
    public String recordId;
    /**
     * Starts at 1 for every new round.
     */
    public int nextAnonymousFinalNumber = 1;
    /**
     * Insertion order is kept for iteration. Set and map equality ignore that order.
     */
    public final LinkedHashSet recordIds = new LinkedHashSet();
    public final LinkedHashMap recognitionSegments = new LinkedHashMap();
    public final LinkedHashSet segmentIds = new LinkedHashSet();
    public final Date startedAt;
    public String segmentId;
    public final String localRoundId;
    public final String requestId;
    public final String sourceLanguage;
    public String source;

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
        // Every round begins in status "recording".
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
        // Compares every field, mutable ones included. A round stored in a hash set or used as a
        // map key is lost once any field changes. ByteArrayOutputStream does not override equals,
        // so buffers match only when they are the same object or both null.
        return W3.j_2.a(localRoundId, other.localRoundId) && W3.j_2.a(requestId, other.requestId)
                && W3.j_2.a(sourceLanguage, other.sourceLanguage)
                && aggregateAcrossRecordingStops == other.aggregateAcrossRecordingStops
                && W3.j_2.a(source, other.source) && W3.j_2.a(startedAt, other.startedAt)
                && W3.j_2.a(audioFile, other.audioFile) && W3.j_2.a(rawAudioFile, other.rawAudioFile)
                && W3.j_2.a(farAudioFile, other.farAudioFile) && W3.j_2.a(metadataFile, other.metadataFile)
                && W3.j_2.a(stoppedAt, other.stoppedAt) && W3.j_2.a(finishReason, other.finishReason)
                && W3.j_2.a(audio, other.audio) && W3.j_2.a(audioBytes, other.audioBytes)
                && W3.j_2.a(rawAudio, other.rawAudio) && W3.j_2.a(rawAudioBytes, other.rawAudioBytes)
                && W3.j_2.a(farAudio, other.farAudio) && W3.j_2.a(farAudioBytes, other.farAudioBytes)
                && hasFarReference == other.hasFarReference && W3.j_2.a(recordId, other.recordId)
                && W3.j_2.a(recordIds, other.recordIds) && W3.j_2.a(segmentId, other.segmentId)
                && W3.j_2.a(segmentIds, other.segmentIds)
                && W3.j_2.a(recognitionSegments, other.recognitionSegments)
                && nextAnonymousFinalNumber == other.nextAnonymousFinalNumber
                && W3.j_2.a(partialText, other.partialText) && W3.j_2.a(recognitionText, other.recognitionText)
                && W3.j_2.a(recognitionLanguage, other.recognitionLanguage)
                && W3.j_2.a(recognitionReason, other.recognitionReason) && W3.j_2.a(noMatch, other.noMatch)
                && W3.j_2.a(recordStartMs, other.recordStartMs) && W3.j_2.a(recordEndMs, other.recordEndMs)
                && W3.j_2.a(finalReceivedAt, other.finalReceivedAt)
                && W3.j_2.a(recognitionStatus, other.recognitionStatus);
    }

    @Override
    public final int hashCode() {
        // localRoundId, startedAt, the four files, recordIds, segmentIds, recognitionSegments and
        // recognitionStatus are dereferenced directly. A null in any of them throws here, while
        // equals still works.
        int result = MessageFormatter.mixHash(MessageFormatter.mixHash(localRoundId.hashCode() * 31, 31, requestId), 31, sourceLanguage);
        result = MessageFormatter.mixHash((Boolean.hashCode(aggregateAcrossRecordingStops) + result) * 31, 31, source);
        result = (startedAt.hashCode() + result) * 31;
        result = (audioFile.hashCode() + result) * 31;
        result = (rawAudioFile.hashCode() + result) * 31;
        result = (farAudioFile.hashCode() + result) * 31;
        result = (metadataFile.hashCode() + result) * 31;
        result = (result + (stoppedAt == null ? 0 : stoppedAt.hashCode())) * 31;
        result = (result + (finishReason == null ? 0 : finishReason.hashCode())) * 31;
        // Buffer hashes are identity-based, so two rounds with equal bytes in separate buffers
        // still hash differently.
        result = (result + (audio == null ? 0 : audio.hashCode())) * 31;
        result = (result + (audioBytes == null ? 0 : audioBytes.hashCode())) * 31;
        result = (result + (rawAudio == null ? 0 : rawAudio.hashCode())) * 31;
        result = (result + (rawAudioBytes == null ? 0 : rawAudioBytes.hashCode())) * 31;
        result = (result + (farAudio == null ? 0 : farAudio.hashCode())) * 31;
        result = (result + (farAudioBytes == null ? 0 : farAudioBytes.hashCode())) * 31;
        result = (Boolean.hashCode(hasFarReference) + result) * 31;
        result = (result + (recordId == null ? 0 : recordId.hashCode())) * 31;
        result = (recordIds.hashCode() + result) * 31;
        result = (result + (segmentId == null ? 0 : segmentId.hashCode())) * 31;
        result = (segmentIds.hashCode() + result) * 31;
        result = (recognitionSegments.hashCode() + result) * 31;
        result = ai.onnxruntime.a_2.d(nextAnonymousFinalNumber, result, 31);
        result = (result + (partialText == null ? 0 : partialText.hashCode())) * 31;
        result = (result + (recognitionText == null ? 0 : recognitionText.hashCode())) * 31;
        result = (result + (recognitionLanguage == null ? 0 : recognitionLanguage.hashCode())) * 31;
        result = (result + (recognitionReason == null ? 0 : recognitionReason.hashCode())) * 31;
        result = (result + (noMatch == null ? 0 : noMatch.hashCode())) * 31;
        result = (result + (recordStartMs == null ? 0 : recordStartMs.hashCode())) * 31;
        result = (result + (recordEndMs == null ? 0 : recordEndMs.hashCode())) * 31;
        result = (result + (finalReceivedAt == null ? 0 : finalReceivedAt.hashCode())) * 31;
        // recognitionStatus is public and not final. Setting it to null makes hashCode throw.
        return recognitionStatus.hashCode() + result;
    }

    @Override
    public final String toString() {
        // ByteArrayOutputStream.toString decodes the whole buffer with the platform charset, so
        // rounds holding audio produce long, binary-looking text.
        return MessageFormatter.startBuilder("DebugRound(localRoundId=", localRoundId, ", requestId=", requestId, ", sourceLanguage=").append(sourceLanguage)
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
