// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.impl.rcsp.translation;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.bean.translation.TranslationMode;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.translation.TranslationCallback;
import java.util.concurrent.CopyOnWriteArrayList;

/** Translation (device microphone) operations for one device. */
public class TranslationImpl {
    private final RcspOpImpl rcspOp;
    private final BluetoothDevice device;
    private final CopyOnWriteArrayList<TranslationCallback> callbacks = new CopyOnWriteArrayList<>();

    public TranslationImpl(RcspOpImpl rcspOp, Object option, BluetoothDevice device) {
        this.rcspOp = rcspOp;
        this.device = device;
        rcspOp.getController().addTranslation(this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void addTranslationCallback(TranslationCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void removeTranslationCallback(TranslationCallback callback) {
        callbacks.remove(callback);
    }

    public TranslationMode getTranslationMode() {
        return rcspOp.getController().getTranslationMode();
    }

    public void destroy() {
        callbacks.clear();
        rcspOp.getController().removeTranslation(this);
    }

    public void notifyModeChange(BluetoothDevice from, TranslationMode mode) {
        if (!from.equals(device)) return;
        for (TranslationCallback cb : callbacks) cb.onModeChange(from, mode);
    }

    public void notifyAudio(BluetoothDevice from, AudioData data) {
        if (!from.equals(device)) return;
        for (TranslationCallback cb : callbacks) cb.onReceiveAudioData(from, data);
    }
}
