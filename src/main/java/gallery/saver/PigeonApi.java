package gallery.saver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bridge.InstanceManager;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The WebView bridge's pigeon registrar: the context, the messenger its callbacks go out on, the
 * instance manager, and the hand-over of callbacks to the main thread.
 */
public class PigeonApi {
    public final Object context;
    public final Object messenger;
    public final Object instanceManager;

    public PigeonApi(Context context, BinaryMessenger messenger, InstanceManager instanceManager) {
        this.context = context;
        this.messenger = messenger;
        this.instanceManager = instanceManager;
    }

    public void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
