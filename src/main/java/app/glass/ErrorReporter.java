/*
 * Completes a MethodChannel call with one error chosen by kind: 0 gives WALLPAPER_UPLOAD_ERROR, 1
 * gives BARRAGE_LIST_ERROR, and any other value gives BARRAGE_OPERATION_ERROR. A non-null prefix
 * is always used as the message, and a non-null error adds its stack trace as details.
 */
package app.glass;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;


/**
 * 错误上报器：将捕获到的异常封装为统一的错误结果返回，不同 kind 对应不同的错误码。
 */
public final class ErrorReporter implements Runnable {
    public final MethodChannel.Result callback; public final String prefix; public final Throwable error; public final int kind;

    public ErrorReporter(MethodChannel.Result callback, String prefix, Throwable error, int kind) {
        this.callback = callback; this.prefix = prefix; this.error = error; this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Only kind 0 falls back to the error's own message. With a null prefix and an
                // error whose message is timeout, the message is timeout. When neither is
                // available it becomes the fixed default text.
                String message = prefix;
                if (message == null) {
                    message = error != null ? error.getMessage() : null;
                    if (message == null) message = "Wallpaper upload failed.";
                }
                String details = error != null ? Log.getStackTraceString(error) : null;
                callback.error("WALLPAPER_UPLOAD_ERROR", message, details);
                break;
            }
            case 1: {
                String message = prefix;
                if (message == null) message = "Failed to get the barrage list.";
                // Kinds 1 and 2 ignore the error's message and go straight from prefix to their
                // fixed default.
                String details = error != null ? Log.getStackTraceString(error) : null;
                callback.error("BARRAGE_LIST_ERROR", message, details);
                break;
            }
            default: {
                String message = prefix;
                if (message == null) message = "Failed to operate the barrage.";
                String details = error != null ? Log.getStackTraceString(error) : null;
                callback.error("BARRAGE_OPERATION_ERROR", message, details);
                break;
            }
        }
    }
}
