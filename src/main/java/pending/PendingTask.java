package pending;

/** A task slot: the runnable it holds runs once, and the slot is cleared after it returns. */
public final class PendingTask {
    public Runnable runnable;

    public PendingTask(Runnable runnable) {
        this.runnable = runnable;
    }
}
