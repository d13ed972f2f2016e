package app.glass.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;
import app.glass.ErrorReporter;
import app.glass.PendingCallHolder;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;

/** Answers a barrage add/delete once: true when the device took the frame, else a barrage error. */
public final class BarrageCommandCallback implements RcspCommandCallback {
    public final GlassController controller;
    public final String content;
    public final int operation;
    public final PendingCallHolder holder;

    public BarrageCommandCallback(GlassController controller, String content, int operation, PendingCallHolder holder) {
        this.controller = controller;
        this.content = content;
        this.operation = operation;
        this.holder = holder;
    }

    @Override
    public void onCommandResponse(BluetoothDevice device, CommandBase command) {
        if (command != null && command.getStatus() != 0) {
            controller.failWithCallback("Barrage operation failed: status " + command.getStatus(), holder);
            return;
        }
        Log.d("GlassSdkPlugin", "barrage operation " + operation + " done: " + content);
        Handler handler = holder.plugin.handler;
        if (holder.cancelled.compareAndSet(false, true)) {
            handler.removeCallbacks(holder.callback);
            handler.post(() -> holder.client.success(true));
        }
    }

    @Override
    public void onErrCode(BluetoothDevice device, BaseError error) {
        controller.failWithCallback("Barrage operation failed: " + error, holder);
    }
}
