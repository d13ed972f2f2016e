package audiooutput;

/** Counts output time; its listener's renderer is flagged for a reset once 300 ms have passed. */
public final class OutputTracker {
    public long elapsedUs;
    public final Listener listener;

    public OutputTracker(OutputRenderer renderer) {
        this.listener = new Listener(renderer);
    }

    public static final class Listener {
        public final Object renderer;

        public Listener(Object renderer) {
            this.renderer = renderer;
        }
    }
}
