/*
 * Fails a pending MethodChannel call with a timeout error chosen by kind: 0 for the barrage list,
 * 1 for the ANC mode response, and any other value for a barrage operation.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 超时上报器：若尚未完成回调，则返回对应的超时错误码。一个类覆盖三处超时错误。
 */
public final class TimeoutReporter implements Runnable {
    public final AtomicBoolean done; public final MethodChannel.Result callback; public final int kind;

    public TimeoutReporter(AtomicBoolean done, MethodChannel.Result callback, int kind) {
        this.done = done; this.callback = callback; this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // compareAndSet lets only the first party that flips done from false to true
                // answer. If the reply already arrived and set the flag, the timeout does nothing,
                // so this path never completes the result a second time.
                if (!done.compareAndSet(false, true)) return;
                callback.error("BARRAGE_LIST_TIMEOUT", "Timed out while waiting for the barrage list.", null); break;
            case 1:
                if (!done.compareAndSet(false, true)) return;
                callback.error("SCREEN_HEALTH_ANC_TIMEOUT", "Timed out while waiting for the ANC mode response.", null); break;
            default:
                if (!done.compareAndSet(false, true)) return;
                callback.error("BARRAGE_OPERATION_TIMEOUT", "Timed out while waiting for the barrage operation.", null); break;
        }
    }
}
