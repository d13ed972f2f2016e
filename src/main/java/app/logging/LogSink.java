/*
 * Target for dispatched entries; by default every level is accepted.
 */
package app.logging;

public interface LogSink {
    default boolean isLoggable(final LogLevel level) {
        return true;
    }

    void write(LogEntry entry);
}
