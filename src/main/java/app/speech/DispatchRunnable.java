package app.speech;

import app.endpoint.CompletionListener;
import app.endpoint.SpeechSdk;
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
                // The listener comes from field c of a k3.d_2.
                f0.x listener = (f0.x) ((k3.d_2) target).c;
                int ignored = b0.t_2.a;
                f0.A_2 player = listener.a;
                // Writes i0 and calls l.e only when the value changes; repeating the same flag
                // sends nothing.
                if (player.i0 != flag) {
                    player.i0 = flag;
                    player.l.e(23, new Q2.a_2(6, flag));
                }
            }
            // Every kind other than 0, 1 and 2 goes here.
            default -> SpeechSdk.deliverBoolean((CompletionListener) target, flag);
        }
    }
}
