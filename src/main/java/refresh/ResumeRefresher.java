package refresh;

/** Runs its refresh when the owner resumes. */
public final class ResumeRefresher {
    public final Runnable refresh;

    public ResumeRefresher(Runnable refresh) {
        this.refresh = refresh;
    }

    public static void refreshOnResumeStatic(ResumeRefresher refresher) {
        refresher.refresh.run();
    }
}
