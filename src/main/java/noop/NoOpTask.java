package noop;

/** The target of a task that does nothing. */
public final class NoOpTask {
}
