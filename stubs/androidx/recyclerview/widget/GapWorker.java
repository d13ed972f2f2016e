package androidx.recyclerview.widget;

/**
 * Stand-in for androidx.recyclerview's GapWorker (not a served jar here, and its Task class is
 * package-private in the library): only the prefetch task fields that the task comparator in
 * app.speech.SortComparator reads.
 */
public final class GapWorker {
    private GapWorker() {
    }

    public static class Task {
        public boolean neededNextFrame;
        public int viewVelocity;
        public int distanceToItem;
        /** The RecyclerView the task prefetches for; null once the task is cleared. */
        public Object view;
        public int position;
    }
}
