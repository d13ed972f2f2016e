/*
 * Immutable tool output: a null call id, name or output becomes an empty string, the call id and
 * name are trimmed, the output is kept verbatim, and negative durations clamp to zero.
 */
package ai.obdanix.live;

public final class ToolOutputEvent {
    private final String callId;
    private final String name;
    private final long durationMs;
    private final String output;
    public static final String EMPTY = "";

    /**
     * Short form with no name and a zero duration.
     */
    public ToolOutputEvent(String callId, String output) {
        this(callId, EMPTY, 0L, output);
    }

    public ToolOutputEvent(String callId, String name, long durationMs, String output) {
        this.callId = callId == null ? EMPTY : callId.trim();
        this.name = name == null ? EMPTY : name.trim();
        this.durationMs = Math.max(0L, durationMs);
        this.output = output == null ? EMPTY : output;
    }

    public String getOutput() {
        return output;
    }

    public String getName() {
        return name;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getCallId() {
        return callId;
    }
}
