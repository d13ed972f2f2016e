/*
 * A timed piece of transcript text with an optional speaker and a confidence between 0 and 1; the
 * constructor rejects bad ranges and stores the text trimmed.
 */
package ai.obdanix.protocol;

public final class TranscriptSegment {

    private final String text;

    private final long startTime;

    private final long endTime;

    private final String speaker;

    private final float confidence;

    public TranscriptSegment(String text, long startTime, long endTime, String speaker, float confidence) {
        if (text == null) {
            throw new IllegalArgumentException("text cannot be null");
        }
        // Times must be non-negative with the end not before the start; a zero-length segment such
        // as 500 to 500 is accepted, while 500 to 400 throws.
        if (startTime < 0 || endTime < 0 || endTime < startTime) {
            throw new IllegalArgumentException("Invalid time range");
        }
        if (confidence < 0.0f || confidence > 1.0f) {
            throw new IllegalArgumentException("confidence must be between 0 and 1");
        }
        // Only null is rejected, so blank text is kept and becomes an empty string after trimming.
        this.text = text.trim();
        this.startTime = startTime;
        this.endTime = endTime;
        this.speaker = speaker;
        this.confidence = confidence;
    }

    public float getConfidence() {
        return confidence;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getSpeaker() {
        return speaker;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }
}
