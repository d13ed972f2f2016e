/*
 * Immutable value holder for one tts_text event. The constructor stores eight values once and each
 * getter returns its field unchanged, so an instance can be passed between threads without
 * copying. Nothing is validated, so a null string, a negative offset or a duplicate index reaches
 * readers exactly as given.
 */
package ai.obdanix.live;

/**
 * Immutable tts_text event of a multimodal chat: the text being spoken and where it sits in the
 * reply audio.
 */
public final class RecognitionIntent {
    private final String text;
    /**
     * Offset into the reply audio, held as an int of milliseconds, unlike tsMs, which is a long.
     */
    private final int audioOffsetMs;
    private final int index;
    private final boolean last;
    private final String type;
    private final String segmentId;
    private final String textSegmentId;
    private final long tsMs;

    /**
     * Arguments are stored in the order given, with no null checks or range checks.
     */
    public RecognitionIntent(String text, int audioOffsetMs, int index, boolean last, String type,
                             String segmentId, String textSegmentId, long tsMs) {
        this.text = text;
        this.audioOffsetMs = audioOffsetMs;
        this.index = index;
        this.last = last;
        this.type = type;
        this.segmentId = segmentId;
        this.textSegmentId = textSegmentId;
        this.tsMs = tsMs;
    }

    public String getText() {
        return text;
    }

    public int getAudioOffsetMs() {
        return audioOffsetMs;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLast() {
        return last;
    }

    public String getType() {
        return type;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public String getTextSegmentId() {
        return textSegmentId;
    }

    public long getTsMs() {
        return tsMs;
    }
}
