package app.glass;

import io.flutter.plugin.common.MethodChannel;

/** Answers a screen-health ANC call with the mode the device reported. */
public final class AncModeTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;

    public AncModeTask(int mode, MethodChannel.Result result) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public void run() {
        result.success(mode);
    }
}
