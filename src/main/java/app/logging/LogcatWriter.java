/*
 * Sends each entry to Android logcat at its level's priority, appending metadata as key=value
 * pairs and any throwable's stack trace.
 */
package app.logging;

import android.util.Log;

import java.util.Map;
import java.util.StringJoiner;

public final class LogcatWriter implements LogSink {
    private String formatMessage(final LogEntry entry) {
        final Map<String, String> meta = entry.getMeta();
        if (meta == null || meta.isEmpty()) {
            return entry.getMessage();
        }

        final StringJoiner joiner = new StringJoiner(", ");
        for (final Map.Entry<String, String> item : meta.entrySet()) {
            joiner.add(item.getKey() + "=" + item.getValue());
        }
        // Example: message saved with metadata {id=7} gives "saved | meta=id=7"; several pairs are
        // joined by ", " in map iteration order.
        return entry.getMessage() + " | meta=" + joiner;
    }

    @Override
    public void write(final LogEntry entry) {
        final String message = formatMessage(entry);
        final Throwable throwable = entry.getThrowable();
        final String output;
        // The stack trace follows the formatted message on the next lines, after a newline.
        if (throwable != null) {
            output = message + "\n" + Log.getStackTraceString(throwable);
        } else {
            output = message;
        }

        try {
            Log.println(entry.getLevel().priority(), entry.getTag(), output);
        } catch (final RuntimeException ignored) {
            // Failures while writing to logcat are ignored.
        }
    }
}
