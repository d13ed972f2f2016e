package app.glass;

import io.flutter.plugin.common.MethodChannel;

/** Answers a call with an error, on the thread it is posted to: kind 1 the screen-health ANC mode, kind 2 the storage check. */
public final class MainThreadError implements Runnable {
    public final int kind;
    public final String message;
    public final MethodChannel.Result result;

    public MainThreadError(int kind, String message, MethodChannel.Result result) {
        this.kind = kind;
        this.message = message;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                result.error("SCREEN_HEALTH_ANC_ERROR", message != null ? message : "Failed to operate the ANC mode.", null);
                break;
            default:
                result.error("STORAGE_CHECK_ERROR", message != null ? message : "Failed to check the device storage.", null);
                break;
        }
    }
}
