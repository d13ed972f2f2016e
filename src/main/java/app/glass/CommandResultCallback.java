package app.glass;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;

/**
 * Both a command response and an error code complete the call with TRUE. The error itself is not
 * passed on.
 */
public final class CommandResultCallback implements RcspCommandCallback, e3.c_2 {
    public final x3.p_2 callback;

    public CommandResultCallback(x3.p_2 callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object o) {
        callback.a(o);
    }

    @Override
    public void d(Object o, String str) {
        // The string and object go out with the fixed "sqlite_error" code.
        callback.c("sqlite_error", str, o);
    }

    @Override
    public void onCommandResponse(BluetoothDevice d, CommandBase command) {
        W3.j_2.e(d, "d");
        W3.j_2.e(command, "command");
        callback.a(Boolean.TRUE);
    }

    @Override
    public void onErrCode(BluetoothDevice d, BaseError error) {
        W3.j_2.e(d, "d");
        W3.j_2.e(error, "error");
        callback.a(Boolean.TRUE);
    }
}
