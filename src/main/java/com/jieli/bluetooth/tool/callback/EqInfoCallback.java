/*
 * Forwards an EQ-info event to a single listener passed to onCallback. The type given to the
 * constructor picks the route: 0 reports an EQ change, and any other value reports an EQ update,
 * with the same device and EqInfo.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;

public final class EqInfoCallback implements CbBasicHelper.ICallbackHandler {
    public final int type;
    public final EqInfo eqInfo;
    public final BluetoothDevice device;

    @Override // com.jieli.bluetooth.tool.callback.CbBasicHelper.ICallbackHandler
    public final void onCallback(Object obj) {
        // Only 0 is checked, so every nonzero type, not just 1, ends in notifyEqInfoUpdate.
        switch (this.type) {
            case 0:
                RcspEventListenerManager.notifyEqInfoChange(this.device, this.eqInfo, (IRcspEventListener) obj);
                return;
            default:
                RcspEventListenerManager.notifyEqInfoUpdate(this.device, this.eqInfo, (IRcspEventListener) obj);
                return;
        }
    }

    public EqInfoCallback(BluetoothDevice bluetoothDevice, EqInfo eqInfo, int i) {
        this.type = i;
        this.device = bluetoothDevice;
        this.eqInfo = eqInfo;
    }
}
