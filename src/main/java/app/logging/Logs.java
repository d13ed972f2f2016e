/*
 * Static hub that holds the global minimum level and a list of sinks, starting with one
 * LogcatWriter registered at class load. TaggedLogger checks isLoggable against the minimum before
 * building an entry, then dispatch hands it to each sink whose own isLoggable accepts the level.
 */
package app.logging;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logs {
    /**
     * Copy-on-write, so sinks can be added or removed while another thread iterates in dispatch.
     */
    private static final List<LogSink> sinks = new CopyOnWriteArrayList<>();

    static {
        sinks.add(new LogcatWriter());
    }

    private static volatile LogLevel minLevel = LogLevel.INFO;

    private Logs() {
    }

    public static void addSink(final LogSink sink) {
        if (sink == null) {
            return;
        }
        sinks.add(sink);
    }

    public static void dispatch(final LogEntry entry) {
        // minLevel is not checked here; only the sinks filter.
        Objects.requireNonNull(entry, "entry");
        for (final LogSink sink : sinks) {
            if (sink.isLoggable(entry.getLevel())) {
                sink.write(entry);
            }
        }
    }

    public static LogLevel getMinLevel() {
        return minLevel;
    }

    public static boolean isLoggable(final LogLevel level) {
        return level != null && level.isAtLeast(minLevel);
    }

    public static void removeSink(final LogSink sink) {
        sinks.remove(sink);
    }

    public static void setMinLevel(final LogLevel level) {
        if (level == null) {
            return;
        }
        minLevel = level;
    }
}
