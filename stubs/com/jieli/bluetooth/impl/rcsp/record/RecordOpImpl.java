// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.impl.rcsp.record;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.command.translation.TranslationModeCmd;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.record.RecordState;
import com.jieli.bluetooth.bean.translation.TranslationMode;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback;
import java.util.concurrent.CopyOnWriteArrayList;

/** Record operations: record states of the device (1 started, 2 a block of audio, 0 idle); stopping sets the device back to mode 0. */
public class RecordOpImpl {
    private final RcspOpImpl rcspOp;
    private final CopyOnWriteArrayList<OnRecordStateCallback> callbacks = new CopyOnWriteArrayList<>();

    public RecordOpImpl(RcspOpImpl rcspOp) {
        this.rcspOp = rcspOp;
        rcspOp.getController().addRecordOp(this);
    }

    @SuppressWarnings("unchecked")
    public void stopRecord(BluetoothDevice device, int reason, OnRcspActionCallback callback) {
        rcspOp.sendRcspCommand(device, TranslationModeCmd.buildSetModeCmd(new TranslationMode(0, 0)), new RcspCommandCallback() {
            @Override
            public void onCommandResponse(BluetoothDevice d, CommandBase command) {
                callback.onSuccess(d, true);
            }

            @Override
            public void onErrCode(BluetoothDevice d, BaseError error) {
                callback.onError(d, error);
            }
        });
    }

    public void addOnRecordStateCallback(OnRecordStateCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void removeOnRecordStateCallback(OnRecordStateCallback callback) {
        callbacks.remove(callback);
    }

    public void destroy() {
        callbacks.clear();
        rcspOp.getController().removeRecordOp(this);
    }

    public void notifyState(BluetoothDevice device, RecordState state) {
        for (OnRecordStateCallback cb : callbacks) cb.onStateChange(device, state);
    }
}
