package app.speech;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import app.endpoint.CompletionListener;
import com.jieli.bluetooth.impl.RcspAuth;

/**
 * kind decides which type target is cast to. A target of the wrong type throws ClassCastException
 * when run.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DispatchRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> ((io.flutter.plugin.common.MethodChannel.Result) target).success(flag);
            case 1 -> RcspAuth.a((RcspAuth) target, flag);
            case 2 -> {
                // The listener is the private field of media3's audio renderer event dispatcher,
                // reached by name. The player's listener stores the flag and notifies its own
                // listeners only when the value changes; repeating the same flag sends nothing.
                AudioRendererEventListener listener;
                try {
                    java.lang.reflect.Field field = target.getClass().getDeclaredField("listener");
                    field.setAccessible(true);
                    listener = (AudioRendererEventListener) field.get(target);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                listener.onSkipSilenceEnabledChanged(flag);
            }
            // Every kind other than 0, 1 and 2 goes here.
            default -> ((CompletionListener) target).onFinished(flag);
        }
    }
}
