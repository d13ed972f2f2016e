package app.glass;

import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback;
import com.jieli.jl_rcsp.model.base.BaseError;

/** Answers checkWatchSysLeftSize once with the device's free space against the size needed. */
public final class StorageSizeCallback implements OnWatchOpCallback<Long> {
    public final StartGuard guard;
    public final long needSize;

    public StorageSizeCallback(StartGuard guard, long needSize) {
        this.guard = guard;
        this.needSize = needSize;
    }

    @Override
    public void onSuccess(Long leftSize) {
        long left = leftSize != null ? leftSize : 0L;
        if (guard.done.compareAndSet(false, true)) {
            guard.plugin.handler.post(new SizeStatusReporter(guard.callback, left, needSize, left >= needSize));
        }
    }

    @Override
    public void onFailed(BaseError error) {
        if (guard.done.compareAndSet(false, true)) {
            guard.plugin.handler.post(new MainThreadError(2, error != null ? error.getMessage() : null, guard.callback));
        }
    }
}
