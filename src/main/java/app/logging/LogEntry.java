/*
 * Immutable log record carrying level, tag, message, optional throwable, string metadata and a
 * caller-supplied timestamp, all checked when built. The constructor copies the metadata into a
 * private unmodifiable map, so later edits to the caller's map do not reach the entry, and getMeta
 * never returns null.
 */
package app.logging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class LogEntry {
    private final LogLevel level;
    private final String tag;
    private final String message;
    private final Throwable throwable;
    private final Map<String, String> meta;
    private final long timestamp;

    public LogEntry(
            final LogLevel level,
            final String tag,
            final String message,
            final Throwable throwable,
            final Map<String, String> meta,
            final long timestamp) {
        // All checks run before any field is assigned, so a null level, a null or empty tag, or a
        // null message throws IllegalArgumentException and no entry exists.
        if (level == null) {
            throw new IllegalArgumentException("level cannot be null");
        }
        if (tag == null || tag.isEmpty()) {
            throw new IllegalArgumentException("tag cannot be null or empty");
        }
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null");
        }

        this.level = level;
        this.tag = tag;
        this.message = message;
        // A null throwable is allowed; LogcatWriter then writes the message alone.
        this.throwable = throwable;

        final Map<String, String> safeMeta;
        if (meta == null) {
            safeMeta = Collections.emptyMap();
        } else {
            // Each key and value is checked while copying; the first null throws
            // NullPointerException and construction fails, so metadata {k=null} is rejected.
            final Map<String, String> copy = new HashMap<>(meta.size());
            for (final Map.Entry<String, String> entry : meta.entrySet()) {
                copy.put(
                        Objects.requireNonNull(entry.getKey()),
                        Objects.requireNonNull(entry.getValue()));
            }
            safeMeta = Collections.unmodifiableMap(copy);
        }
        this.meta = safeMeta;
        this.timestamp = timestamp;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public String getTag() {
        return tag;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
