/*
 * Sends one reply to a Flutter method-channel result when run, with the value chosen by type: 0 to
 * 6 send null, 7 to 9 send Boolean.TRUE, and 10, 11 and every other value, negatives included,
 * send a new empty HashMap.
 */
package app.speech;


import java.util.HashMap;

public final class ResultCallbackRunnable implements Runnable {
    public final int type;
    public final io.flutter.plugin.common.MethodChannel.Result callback;

    public ResultCallbackRunnable(int type, io.flutter.plugin.common.MethodChannel.Result callback) {
        this.type = type;
        this.callback = callback;
    }

    /**
     * Flutter accepts at most one reply per Result, so each instance should run only once; a
     * second run would reply again.
     */
    @Override
    public final void run() {
        switch (type) {
            case 0:
                callback.success(null);
                return;
            case 1:
                callback.success(null);
                return;
            case 2:
                callback.success(null);
                return;
            case 3:
                callback.success(null);
                return;
            case 4:
                callback.success(null);
                return;
            case 5:
                callback.success(null);
                return;
            case 6:
                callback.success(null);
                return;
            case 7:
                callback.success(Boolean.TRUE);
                return;
            case 8:
                callback.success(Boolean.TRUE);
                return;
            case 9:
                callback.success(Boolean.TRUE);
                return;
            case 10: {
                // Each reply builds its own map, so receivers never share one instance.
                HashMap map = new HashMap<>();
                callback.success(map);
                return;
            }
            case 11: {
                HashMap map = new HashMap<>();
                callback.success(map);
                return;
            }
            default: {
                HashMap map = new HashMap<>();
                callback.success(map);
                return;
            }
        }
    }
}
