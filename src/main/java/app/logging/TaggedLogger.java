/*
 * Tags messages with a fixed name and sends them on as LogEntry objects through Logs.dispatch.
 * Every level method, short or spelled out, ends in log, which rejects a null level or message,
 * returns early when Logs.isLoggable refuses the level, copies the metadata and stamps the current
 * wall-clock time.
 */
package app.logging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class TaggedLogger {
    private final String tag;

    private TaggedLogger(final String tag) {
        this.tag = tag;
    }

    /**
     * A null class gets the default tag; an anonymous class has an empty simple name, which forTag
     * also turns into the default.
     */
    public static TaggedLogger forClass(final Class<?> clazz) {
        final String name = clazz == null ? "AcmeKit" : clazz.getSimpleName();
        return forTag(name);
    }

    public static TaggedLogger forTag(final String tag) {
        final String resolvedTag = tag == null || tag.isEmpty() ? "AcmeKit" : tag;
        return new TaggedLogger(resolvedTag);
    }

    public void d(final String message) {
        log(LogLevel.DEBUG, message, null, Collections.emptyMap());
    }

    public void debug(final String message) {
        d(message);
    }

    public void e(final String message) {
        log(LogLevel.ERROR, message, null, Collections.emptyMap());
    }

    public void e(final String message, final Throwable throwable) {
        log(LogLevel.ERROR, message, throwable, Collections.emptyMap());
    }

    public void error(final String message) {
        e(message);
    }

    public void errorWithThrowable(final String message, final Throwable throwable) {
        e(message, throwable);
    }

    public void i(final String message) {
        log(LogLevel.INFO, message, null, Collections.emptyMap());
    }

    public void info(final String message) {
        i(message);
    }

    public void log(
            final LogLevel level,
            final String message,
            final Throwable throwable,
            final Map<String, String> meta) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(message, "message");
        // The null checks come first, so a null message throws even for a filtered level; the
        // level check precedes the copy, so dropped calls build nothing.
        if (!Logs.isLoggable(level)) {
            return;
        }

        final Map<String, String> safeMeta;
        if (meta == null) {
            safeMeta = Collections.emptyMap();
        } else {
            // A null key or value throws NullPointerException here, before the entry is built;
            // LogEntry then makes its own copy of this map.
            final Map<String, String> copy = new HashMap<>(meta.size());
            for (final Map.Entry<String, String> entry : meta.entrySet()) {
                copy.put(
                        Objects.requireNonNull(entry.getKey()),
                        Objects.requireNonNull(entry.getValue()));
            }
            safeMeta = Collections.unmodifiableMap(copy);
        }

        Logs.dispatch(
                new LogEntry(level, tag, message, throwable, safeMeta, System.currentTimeMillis()));
    }

    public void v(final String message) {
        log(LogLevel.VERBOSE, message, null, Collections.emptyMap());
    }

    public void w(final String message) {
        log(LogLevel.WARN, message, null, Collections.emptyMap());
    }

    public void warn(final String message) {
        w(message);
    }
}
