package gallery.saver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bridge.InstanceManager;
import codec.PigeonCodec;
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

    /** The codec the bridge's channels use: it sends known instances as their identifiers. */
    public PigeonCodec getCodec() {
        return new PigeonCodec(0, (InstanceManager) instanceManager);
    }

    /** Logs a failed Dart reply with its type, message and stack trace. */
    public static void logError(Throwable error) {
        Log.e("PigeonProxyApiRegistrar", error.getClass().getSimpleName() + ", Message: " + error.getMessage()
                + ", Stacktrace: " + Log.getStackTraceString(error));
    }

    public void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
