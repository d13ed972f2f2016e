/*
 * Wraps one non-null transcription result with its partial flag, an optional voice and trimmed
 * identifiers. Missing identifiers become empty strings, negative durations clamp to zero, and a
 * null or blank kind is derived from the partial flag.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptionResult2;

public final class TranscriptEvent {
    private final String sessionId;
    private final String eventId;
    /**
     * Not null-checked, so unlike the string fields it may be null.
     */
    private final LanguageCode voice;
    private final TranscriptionResult2 result;
    private final String itemId;
    private final String responseId;
    private final long durationMs;
    /**
     * The partial flag and kind are stored separately, and the constructor does not check that
     * they agree.
     */
    private final boolean partial;
    private final String kind;
    public static final String EMPTY = "";
    public static final String KIND_PARTIAL = "asr_partial";
    public static final String KIND_FINAL = "asr_final";

    /**
     * Short form: the kind follows the flag, so partial=true gives "asr_partial", and all
     * identifiers are empty with a duration of 0.
     */
    public TranscriptEvent(TranscriptionResult2 result, boolean partial, LanguageCode voice) {
        this(
            result,
            partial,
            voice,
            partial ? KIND_PARTIAL : KIND_FINAL,
            EMPTY,
            EMPTY,
            EMPTY,
            EMPTY,
            0L
        );
    }

    public TranscriptEvent(
        TranscriptionResult2 result,
        boolean partial,
        LanguageCode voice,
        String kind,
        String itemId,
        String responseId,
        String sessionId,
        String eventId,
        long durationMs
    ) {
        if (result == null) {
            throw new IllegalArgumentException("result cannot be null");
        }
        this.result = result;
        this.partial = partial;
        this.voice = voice;
        // An explicit kind wins over the flag, so "asr_final" with partial=true is stored as
        // given. Only a null or blank kind is derived; for example, partial=false gives
        // "asr_final".
        this.kind = kind == null || kind.isBlank()
            ? (partial ? KIND_PARTIAL : KIND_FINAL)
            : kind.trim();
        this.itemId = itemId == null ? EMPTY : itemId.trim();
        this.responseId = responseId == null ? EMPTY : responseId.trim();
        this.sessionId = sessionId == null ? EMPTY : sessionId.trim();
        this.eventId = eventId == null ? EMPTY : eventId.trim();
        this.durationMs = Math.max(0L, durationMs);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getEventId() {
        return eventId;
    }

    public LanguageCode getVoice() {
        return voice;
    }

    public TranscriptionResult2 getResult() {
        return result;
    }

    public String getItemId() {
        return itemId;
    }

    public String getResponseId() {
        return responseId;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getKind() {
        return kind;
    }

    public boolean isPartial() {
        return partial;
    }
}
