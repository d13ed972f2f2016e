package tasks;

import android.os.Handler;

/** Owns the handler its delayed tasks are posted on. */
public final class TaskHost {
    public final Handler handler;

    public TaskHost(Handler handler) {
        this.handler = handler;
    }
}
