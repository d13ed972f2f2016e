/*
 * Checks that entries written through a TaggedLogger reach a sink registered with Logs, carrying
 * level, tag, message and throwable, and that the minimum level filters them. Logs state is static
 * and shared across tests. Each test therefore registers a list-backed sink before it runs, then
 * removes it and resets the level afterwards.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logging facade the SDK classes write through (TaggedLogger to the installed sinks). */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final List<LogEntry> received = new ArrayList<>();
    /**
     * The reference is kept in a field so removeSink gets the very object addSink got; each
     * evaluation of a method reference may yield a new, unequal object.
     */
    private final LogSink sink = received::add;

    @Before
    public void setUp() {
        Logs.addSink(sink);
    }

    @After
    public void tearDown() {
        Logs.removeSink(sink);
        // Restores INFO, the starting level the second test relies on to hide its first debug
        // entry.
        Logs.setMinLevel(LogLevel.INFO);
    }

    @Test
    public void loggerCallsReachAnInstalledSink() {
        TaggedLogger log = TaggedLogger.forTag("ObtuneSdk");
        IllegalStateException failure = new IllegalStateException("boom");

        log.info("init_started");
        log.errorWithThrowable("init_failed", failure);

        assertEquals(2, received.size());
        assertEquals(LogLevel.INFO, received.get(0).getLevel());
        assertEquals("ObtuneSdk", received.get(0).getTag());
        assertEquals("init_started", received.get(0).getMessage());
        assertEquals(LogLevel.ERROR, received.get(1).getLevel());
        // The throwable is passed through as the same instance, not copied or wrapped.
        assertSame(failure, received.get(1).getThrowable());
    }

    @Test
    public void entriesBelowTheMinimumLevelAreDropped() {
        TaggedLogger log = TaggedLogger.forClass(LogsTest.class);

        log.debug("hidden at INFO");
        Logs.setMinLevel(LogLevel.DEBUG);
        log.debug("shown at DEBUG");
        log.v("hidden at DEBUG");

        // Only the middle call arrives: the first ran while the level was still INFO, and the v
        // call's entry is dropped after the level became DEBUG.
        assertEquals(1, received.size());
        assertEquals("shown at DEBUG", received.get(0).getMessage());
    }
}
