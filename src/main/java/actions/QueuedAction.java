package actions;

/** One action waiting in an ActionQueue. */
public final class QueuedAction {
    public final Runnable runnable;

    public QueuedAction(Runnable runnable) {
        this.runnable = runnable;
    }
}
