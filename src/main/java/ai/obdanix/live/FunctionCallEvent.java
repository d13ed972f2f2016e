/*
 * Immutable function call description: null id, name and arguments become empty strings, a blank
 * type becomes "function_call", and negative durations clamp to zero.
 */
package ai.obdanix.live;

public final class FunctionCallEvent {
    public static final String TYPE_FUNCTION_CALL = "function_call";
    public static final String EMPTY = "";
    private final String name;
    private final String id;
    private final String type;
    private final String arguments;
    private final long durationMs;

    /**
     * The two-argument form leaves the arguments empty and the duration at 0.
     */
    public FunctionCallEvent(String id, String name) {
        this(id, name, TYPE_FUNCTION_CALL, EMPTY, 0L);
    }

    public FunctionCallEvent(String id, String name, String type, String arguments, long durationMs) {
        this.id = id == null ? EMPTY : id.trim();
        // Unlike id, type and arguments, the name is stored untrimmed, so " lookup " keeps its
        // spaces.
        this.name = name == null ? EMPTY : name;
        this.type = type == null || type.isBlank() ? TYPE_FUNCTION_CALL : type.trim();
        this.arguments = arguments == null ? EMPTY : arguments.trim();
        this.durationMs = Math.max(0L, durationMs);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getArguments() {
        return arguments;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getType() {
        return type;
    }
}
