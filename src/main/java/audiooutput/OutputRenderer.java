package audiooutput;

/** The renderer an OutputTracker flags for a reset. */
public final class OutputRenderer {
    public volatile boolean resetPending;
}
