// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;
import java.util.concurrent.CopyOnWriteArrayList;

/** The RCSP operation layer inside RCSPController. */
public class RcspOpImpl {
    final RCSPController controller;
    final CopyOnWriteArrayList<OnRcspCallback> callbacks = new CopyOnWriteArrayList<>();

    RcspOpImpl(RCSPController controller) {
        this.controller = controller;
    }

    public void registerOnRcspCallback(OnRcspCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unregisterOnRcspCallback(OnRcspCallback callback) {
        callbacks.remove(callback);
    }

    public BluetoothDevice getConnectedDevice() {
        return controller.isDeviceConnected() ? controller.getUsingDevice() : null;
    }

    public void sendRcspCommand(BluetoothDevice device, CommandBase command, RcspCommandCallback callback) {
        controller.sendRcspCommand(device, command, callback);
    }

    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        return controller.sendDataToDevice(device, data);
    }

    public RCSPController getController() {
        return controller;
    }
}
