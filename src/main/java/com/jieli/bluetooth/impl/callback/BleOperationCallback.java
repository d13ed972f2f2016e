/*
 * Packs one of two kinds of data into three untyped fields, and unpacks them by cast in whichever
 * method is used. The first constructor stores a device, a service UUID and a characteristic UUID
 * for onCallback, which reports the enabled flag through the listener helper that eventType picks.
 * The second constructor fixes eventType at 4 and stores inputs for b, which builds one e_2 per
 * entry of the group.
 */
package com.jieli.bluetooth.impl.callback;

import K2.C_2;
import K2.S_2;
import K2.z_2;

import Y.U_2;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;

import java.io.Serializable;
import java.util.UUID;

import u0.d_2;
import u0.e_2;
import u0.i_2;
import u0.l_2;
import u0.o_2;

public final class BleOperationCallback implements BaseCbManager.CallbackImpl, CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl, l_2 {
    // 分发类型，决定回调给哪种监听器
    public final int eventType;
    /**
     * Holds a BluetoothDevice or an o_2, depending on the constructor; the methods cast it back
     * without checking.
     */
    public final Object target;
    public final Object extra;
    public final Serializable serializable; // UUID 或 int[]
    public final boolean enabled;

    public BleOperationCallback(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean enabled, int eventType) {
        this.eventType = eventType;
        this.target = device;
        this.extra = serviceUuid;
        this.serializable = characteristicUuid;
        this.enabled = enabled;
    }

    public BleOperationCallback(o_2 target, i_2 extra, boolean enabled, int[] supportedOps) {
        this.eventType = 4;
        this.target = target;
        this.extra = extra;
        this.enabled = enabled;
        this.serializable = supportedOps;
    }

    @Override
    public void onCallback(Object callback) {
        // Expects an object from the first constructor: with eventType 4 the default branch would
        // cast an o_2 to BluetoothDevice and throw ClassCastException.
        switch (eventType) {
            case 0 ->
                OnBtBleListenerHelper.notifyBleNotificationStatus((BluetoothDevice) target, (UUID) extra, (UUID) serializable, enabled, (OnBtBleListener) callback);
            case 1 ->
                BluetoothCallbackManager.notifyBleNotificationStatus((BluetoothDevice) target, (UUID) extra, (UUID) serializable, enabled, (IBluetoothCallback) callback);
            case 2 ->
                BleEventCbManager.notifyBleNotificationStatus((BluetoothDevice) target, (UUID) extra, (UUID) serializable, enabled, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) callback);
            default ->
                BluetoothEventCbManager.notifyBleNotificationStatus((BluetoothDevice) target, (UUID) extra, (UUID) serializable, enabled, (IBluetoothEventCallback) callback);
        }
    }

    @Override
    public S_2 b(int index, U_2 group, int[] selectedIndices) {
        o_2 session = (o_2) target;
        i_2 operationTarget = (i_2) this.extra;
        int[] supportedOps = (int[]) this.serializable;

        d_2 context = new d_2(session);
        // index must lie within supportedOps, or the lookup throws ArrayIndexOutOfBoundsException;
        // the chosen value goes into every entry built below.
        int operation = supportedOps[index];

        z_2 builder = C_2.n();

        // Loops group.a times, so selectedIndices needs at least group.a elements. With group.a =
        // 2 and selectedIndices {1, 0}, it adds two entries with track indices 0 and 1 and
        // selected indices 1 and 0. With group.a = 0 it adds none.
        for (int i = 0; i < group.a; i++) {
            int trackIndex = i;
            int selectedCfgIndex = selectedIndices[i];

            builder.a(new e_2(
                    index, group, trackIndex,
                    operationTarget,
                    selectedCfgIndex,
                    enabled, context, operation
            ));
        }

        return builder.f();
    }
}
