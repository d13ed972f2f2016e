/*
 * Adapter that holds a GATT connection and two ints, and forwards them with a manager-supplied
 * listener to a static entry chosen by callbackType. onHandle picks between two OTA entries, and
 * onCallback picks among two base-package and three connect-package entries. data is cast to the
 * listener type of the branch that runs.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

import com.jieli.bluetooth.impl.callback.BaseCbManager;
import com.jieli.bluetooth.impl.callback.OnBtBleListenerHelper;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/** Forwards a GATT event with two int values to a listener; callbackType selects the SDK manager and event. */
public final class GattIntPairCallback implements BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    /**
     * In onHandle, 0 picks d and anything else picks f. In onCallback, 2 and 3 use
     * OnBtBleListenerHelper, 4 and 5 use BleEventCbManager t and i, and any other code, such as 0,
     * 1 or 6, goes to p.
     */
    public final int callbackType;
    public final BluetoothGatt gatt;
    /**
     * Both values go to every target in this order. Swapping them at construction compiles and
     * reaches the listener reversed.
     */
    public final int firstValue;
    public final int secondValue;

    public GattIntPairCallback(BluetoothGatt gatt, int firstValue, int secondValue, int callbackType) {
        this.callbackType = callbackType;
        this.gatt = gatt;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public void onHandle(Object data) {
        switch (callbackType) {
            case 0:
                BtBleCallbackManager.d(gatt, firstValue, secondValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;

            default:
                BtBleCallbackManager.f(gatt, firstValue, secondValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;
        }
    }

    @Override
    public void onCallback(Object data) {
        // Cases 2 and 3 call a then b, with the same base-package listener type. Case 4 onward
        // uses the connect package's listener.
        switch (callbackType) {
            case 2:
                OnBtBleListenerHelper.a(gatt, firstValue, secondValue, (OnBtBleListener) data);
                return;

            case 3:
                OnBtBleListenerHelper.b(gatt, firstValue, secondValue, (OnBtBleListener) data);
                return;

            case 4:
                BleEventCbManager.t(gatt, firstValue, secondValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;

            case 5:
                BleEventCbManager.i(gatt, firstValue, secondValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;

            default:
                BleEventCbManager.p(gatt, firstValue, secondValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;
        }
    }
}
