/*
 * Adapter that holds a GATT connection and three ints, and forwards them with a manager-supplied
 * listener to a static entry chosen by callbackType. It serves only the OTA and connect manager
 * families. onHandle picks between two OTA entries, and onCallback picks between two
 * BleEventCbManager entries.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

import com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener;
import com.jieli.bluetooth_connect.tool.BaseCbManager;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/** Forwards a GATT event with three int values to a listener; callbackType selects the SDK manager and event. */
public final class GattThreeIntCallback implements BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl {
    /**
     * In onHandle, 0 picks j and anything else picks n. In onCallback, 2 picks
     * BleEventCbManager.n, and any other code, including 0, picks h.
     */
    public final int callbackType;
    public final BluetoothGatt gatt;
    /**
     * The three values are passed in order to every target.
     */
    public final int firstValue;
    public final int secondValue;
    public final int thirdValue;

    public GattThreeIntCallback(BluetoothGatt gatt, int firstValue, int secondValue, int thirdValue, int callbackType) {
        this.callbackType = callbackType;
        this.gatt = gatt;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public void onHandle(Object data) {
        switch (callbackType) {
            case 0:
                // The OTA listener is written out in full because the import makes plain
                // OnBtBleListener mean the connect package's type.
                BtBleCallbackManager.j(gatt, firstValue, secondValue, thirdValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;

            default:
                BtBleCallbackManager.n(gatt, firstValue, secondValue, thirdValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;
        }
    }

    @Override
    public void onCallback(Object data) {
        // The unqualified OnBtBleListener here is the imported connect-package type, so data must
        // be that listener in both branches.
        switch (callbackType) {
            case 2:
                BleEventCbManager.n(gatt, firstValue, secondValue, thirdValue, (OnBtBleListener) data);
                return;

            default:
                BleEventCbManager.h(gatt, firstValue, secondValue, thirdValue, (OnBtBleListener) data);
                return;
        }
    }
}
