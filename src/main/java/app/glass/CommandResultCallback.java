/*
 * Bridges two asynchronous result styles onto one Flutter MethodChannel.Result: RCSP command
 * callbacks and SQLite operation results. Each callback method completes that result, and Flutter
 * allows a Result to be completed only once. So only one of these methods may run per instance.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;

/**
 * A command response completes the call with TRUE; an error code completes it with the error.
 */
public final class CommandResultCallback implements RcspCommandCallback, SqliteOperationResult {
    public final MethodChannel.Result callback;

    public CommandResultCallback(MethodChannel.Result callback) {
        this.callback = callback;
    }

    @Override
    public void success(Object o) {
        callback.success(o);
    }

    @Override
    public void sqliteError(Object o, String str) {
        // SQLite failures use the fixed code sqlite_error, with the string as the message and the
        // object as the error details.
        callback.error("sqlite_error", str, o);
    }

    @Override
    public void onCommandResponse(BluetoothDevice d, CommandBase command) {
        Intrinsics.checkNotNullParameter(d, "d");
        Intrinsics.checkNotNullParameter(command, "command");
        callback.success(Boolean.TRUE);
    }

    @Override
    public void onErrCode(BluetoothDevice d, BaseError error) {
        Intrinsics.checkNotNullParameter(d, "d");
        Intrinsics.checkNotNullParameter(error, "error");
        // Only the error's message is sent, and the details are null.
        callback.error("ERROR", error.getMessage(), null);
    }
}
