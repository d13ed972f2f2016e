/*
 * Carries one of three argument sets and replays it into a listener. Each constructor fixes type
 * and decides what firstArg, secondArg and intArg hold. The first holds a device, an int and an
 * ADVInfoResponse for a TWS advertising notice. The second holds a device, a UUID and an int for
 * an SPP connection notice. The third holds an int and two PairArgs, which invoke hands to a
 * PlayerListener.
 */
package com.jieli.bluetooth.tool.callback;

import app.media.PlayerListener;
import app.media.PairArgs;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.interfaces.rcsp.callback.ITwsEventListener;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener;
import com.jieli.bluetooth_connect.tool.BaseCbManager;
import com.jieli.bluetooth_connect.tool.SppEventCbManager;

import java.util.UUID;

public final class EventDispatchCallback implements CbBasicHelper.ICallbackHandler, BaseCbManager.CallbackImpl, event.InvokeCallback {
    public final int type;
    /**
     * Holds the ADVInfoResponse, the UUID or the second PairArgs, depending on the constructor
     * used.
     */
    public final Object secondArg;
    public final Object firstArg;
    public final int intArg;

    @Override
    public void onCallback(Object obj) {
        // Type 0 goes to the TWS route, and every other type takes the SPP branch, which casts
        // firstArg and secondArg to BluetoothDevice and UUID.
        switch (this.type) {
            case 0:
                TwsEventListenerHelper.notifyAdvInfo((BluetoothDevice) this.firstArg, this.intArg, (ADVInfoResponse) this.secondArg, (ITwsEventListener) obj);
                return;
            default:
                SppEventCbManager.dispatchConnection((BluetoothDevice) this.firstArg, (UUID) this.secondArg, this.intArg, (OnBtSppListener) obj);
                return;
        }
    }

    @Override
    public void invoke(Object obj) {
        Object obj2 = this.firstArg;
        Object obj3 = this.secondArg;
        int i = this.intArg;
        PlayerListener playerListener = (PlayerListener) obj;
        playerListener.onPositionDiscontinuity(i, (PairArgs) obj2, (PairArgs) obj3);
    }

    public EventDispatchCallback(BluetoothDevice bluetoothDevice, int i, ADVInfoResponse aDVInfoResponse) {
        this.type = 0;
        this.firstArg = bluetoothDevice;
        this.intArg = i;
        this.secondArg = aDVInfoResponse;
    }

    public EventDispatchCallback(BluetoothDevice bluetoothDevice, UUID uuid, int i) {
        this.type = 1;
        this.firstArg = bluetoothDevice;
        this.secondArg = uuid;
        this.intArg = i;
    }

    public EventDispatchCallback(int i, PairArgs pairArgs, PairArgs pairArgs2) {
        this.type = 2;
        this.intArg = i;
        this.firstArg = pairArgs;
        this.secondArg = pairArgs2;
    }
}
