/*
 * Adapter that holds a GATT connection and one int, and forwards them with a manager-supplied
 * listener to a static entry. onHandle always calls the same OTA entry. onCallback uses
 * callbackType to choose between two base-package entries and two connect-package entries.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

import com.jieli.bluetooth.impl.callback.BaseCbManager;
import com.jieli.bluetooth.impl.callback.OnBtBleListenerHelper;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/** Forwards a GATT event with one int value to a listener; callbackType selects the SDK manager and event. */
public final class GattIntCallback implements BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    /**
     * Read only by onCallback. 1 goes to a, 2 to b, 3 to BleEventCbManager.f, and any other code,
     * including 0, to BleEventCbManager.o.
     */
    public final int callbackType;
    public final BluetoothGatt gatt;
    public final int value;

    public GattIntCallback(BluetoothGatt gatt, int value, int callbackType) {
        this.callbackType = callbackType;
        this.gatt = gatt;
        this.value = value;
    }

    @Override
    public void onHandle(Object data) {
        // callbackType is not consulted here, so every instance reaches k.
        BtBleCallbackManager.k(gatt, value, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
    }

    @Override
    public void onCallback(Object data) {
        // Cases 1 and 2 cast data to the base package's listener. Case 3 and the default cast it
        // to the connect package's listener.
        switch (callbackType) {
            case 1:
                OnBtBleListenerHelper.a(gatt, value, (OnBtBleListener) data);
                return;

            case 2:
                OnBtBleListenerHelper.b(gatt, value, (OnBtBleListener) data);
                return;

            case 3:
                BleEventCbManager.f(gatt, value, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;

            default:
                BleEventCbManager.o(gatt, value, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;
        }
    }
}
