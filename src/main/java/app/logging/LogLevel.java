package app.logging;

import android.util.Log;

/**
 * Severity of a log entry, in increasing order, each with its logcat priority.
 */
public enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    private final int priority;

    LogLevel(final int priority) {
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }

    public boolean isAtLeast(final LogLevel other) {
        return compareTo(other) >= 0;
    }
}
