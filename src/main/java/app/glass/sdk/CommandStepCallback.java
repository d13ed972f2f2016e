package app.glass.sdk;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;

/** One step of the wallpaper command sequence: a good answer runs the next step, an error fails the upload. */
public final class CommandStepCallback implements RcspCommandCallback {
    public final GlassController controller;
    public final String name;
    public final Runnable next;

    public CommandStepCallback(GlassController controller, String name, Runnable next) {
        this.controller = controller;
        this.name = name;
        this.next = next;
    }

    @Override
    public void onCommandResponse(BluetoothDevice device, CommandBase command) {
        if (command != null && command.getStatus() == 0) {
            next.run();
        } else {
            controller.failRequest(name + " failed, status = " + (command != null ? command.getStatus() : null), controller.pendingRequest);
        }
    }

    @Override
    public void onErrCode(BluetoothDevice device, BaseError error) {
        controller.failRequest(name + " error: " + error, controller.pendingRequest);
    }
}
