/*
 * Sends the barrage identified by key through GlassController, passing -1 when mode is 0 and 1 for
 * every other mode, negatives included. The PendingCallHolder argument serves as the completion
 * callback.
 */
package app.glass;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.glass.sdk.GlassController;

/**
 * 弹幕回调：mode 为 0 时以 -1 调用 sendBarrage，其余以 1 调用。
 */
public final class ModeCallback implements Function1 {
    /**
     * Both values are fixed at construction, so each instance always issues the same call.
     */
    public final String key; public final int mode;

    public ModeCallback(String key, int mode) { this.key = key; this.mode = mode; }

    @Override
    public Object invoke(Object o) {
        PendingCallHolder callback = (PendingCallHolder) o;
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(callback, "callback");
                GlassController.getInstance().sendBarrage(key, -1, callback);
                break;
            default:
                Intrinsics.checkNotNullParameter(callback, "callback");
                GlassController.getInstance().sendBarrage(key, 1, callback);
                break;
        }
        return Unit.INSTANCE;
    }
}
