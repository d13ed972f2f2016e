package refcount;

/** An operation that completes when its pending count reaches zero. */
public final class CountedOperation {
    public int pendingCount;
    public final Completion completion;

    public CountedOperation(int pendingCount, Completion completion) {
        this.pendingCount = pendingCount;
        this.completion = completion;
    }

    public interface Completion {
        void signal();
    }
}
