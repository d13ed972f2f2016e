/*
 * An immutable value with nine final fields, each set once by the constructor. equals and hashCode
 * use all nine, treating two nulls as equal, and toString prints them in constructor order.
 */
package app.speech;

import java.util.Date;

public final class RecognitionSegment {
    public final Boolean noMatch;
    public final Date receivedAt;
    public final String reason;
    public final String recordId;
    public final Long recordEndMs;
    public final Long recordStartMs;
    public final String segmentId;
    public final String text;
    public final String language;

    /**
     * Arguments are stored unchecked. Any field may be null except receivedAt, which hashCode
     * dereferences without a null check, so a null there makes hashCode throw while equals and
     * toString still work.
     */
    public RecognitionSegment(String recordId, String segmentId, String text, String language, String reason,
                              Boolean noMatch, Long recordStartMs, Long recordEndMs, Date receivedAt) {
        this.recordId = recordId;
        this.segmentId = segmentId;
        this.text = text;
        this.language = language;
        this.reason = reason;
        this.noMatch = noMatch;
        this.recordStartMs = recordStartMs;
        this.recordEndMs = recordEndMs;
        this.receivedAt = receivedAt;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecognitionSegment)) {
            return false;
        }
        RecognitionSegment other = (RecognitionSegment) o;
        // receivedAt is compared too, so two segments with identical ids and text received at
        // different times are not equal.
        return kotlin.jvm.internal.Intrinsics.areEqual(recordId, other.recordId) && kotlin.jvm.internal.Intrinsics.areEqual(segmentId, other.segmentId)
                && kotlin.jvm.internal.Intrinsics.areEqual(text, other.text) && kotlin.jvm.internal.Intrinsics.areEqual(language, other.language)
                && kotlin.jvm.internal.Intrinsics.areEqual(reason, other.reason) && kotlin.jvm.internal.Intrinsics.areEqual(noMatch, other.noMatch)
                && kotlin.jvm.internal.Intrinsics.areEqual(recordStartMs, other.recordStartMs) && kotlin.jvm.internal.Intrinsics.areEqual(recordEndMs, other.recordEndMs)
                && kotlin.jvm.internal.Intrinsics.areEqual(receivedAt, other.receivedAt);
    }

    @Override
    public final int hashCode() {
        // Each step computes (result + fieldHash) * 31, with null counted as 0. For example, a
        // null recordId and segmentId "s" (hash 115) give (0 * 31 + 115) * 31 = 3565 before text
        // is folded in.
        int result = (recordId == null ? 0 : recordId.hashCode()) * 31;
        result = (result + (segmentId == null ? 0 : segmentId.hashCode())) * 31;
        result = (result + (text == null ? 0 : text.hashCode())) * 31;
        result = (result + (language == null ? 0 : language.hashCode())) * 31;
        result = (result + (reason == null ? 0 : reason.hashCode())) * 31;
        result = (result + (noMatch == null ? 0 : noMatch.hashCode())) * 31;
        result = (result + (recordStartMs == null ? 0 : recordStartMs.hashCode())) * 31;
        result = (result + (recordEndMs == null ? 0 : recordEndMs.hashCode())) * 31;
        // The fields are final, but Date is mutable, so altering the receivedAt object later
        // changes this hash and equality.
        return receivedAt.hashCode() + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("RecognitionSegment(recordId=").append(recordId).append(", segmentId=").append(segmentId).append(", text=").append(text).append(", language=")
                .append(language).append(", reason=").append(reason).append(", noMatch=").append(noMatch).append(", recordStartMs=")
                .append(recordStartMs).append(", recordEndMs=").append(recordEndMs).append(", receivedAt=").append(receivedAt).append(")").toString();
    }
}
