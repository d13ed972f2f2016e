/*
 * Hands events to Android's main thread. postEvent wraps the capability, type and data in a
 * CallbackRunnable and queues it on a Handler bound to the main looper.
 */
package app.speech;

import app.bridge.CallbackRunnable;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public final class EventDispatcher {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public io.flutter.plugin.common.EventChannel.EventSink sink;

    public final void postEvent(Map data, String capability, String type) {
        // All three arguments are null-checked here, so a null fails on the caller's thread and
        // nothing is posted.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(capability, "capability");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        CallbackRunnable callback = new CallbackRunnable(this, capability, type, data, 4);
        mainHandler.post(callback);
    }
}
