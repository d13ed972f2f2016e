/*
 * Adapter that holds a GATT connection, one characteristic and one int, then forwards them
 * together with a listener supplied by the manager to a static entry chosen by callbackType.
 * onHandle serves the OTA manager family and onCallback serves the other two. Each method casts
 * data to the listener type of the branch it picks, so the code and the manager that calls the
 * adapter must agree.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.jieli.bluetooth.impl.callback.BaseCbManager;
import com.jieli.bluetooth.impl.callback.OnBtBleListenerHelper;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/** Forwards a GATT characteristic event to a listener; callbackType selects the SDK manager and event. */
public final class GattCharacteristicCallback implements BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    /**
     * In onHandle, 0 picks h and any other code picks e. In onCallback, 2, 3 and 4 have cases, and
     * any other code, such as 0, 1 or 5, goes to BleEventCbManager.g.
     */
    public final int callbackType;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    /**
     * Passed unchanged as the third argument to every target, after gatt and characteristic.
     */
    public final int extraValue;

    public GattCharacteristicCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int extraValue, int callbackType) {
        this.callbackType = callbackType;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.extraValue = extraValue;
    }

    @Override
    public void onHandle(Object data) {
        switch (callbackType) {
            case 0:
                BtBleCallbackManager.h(gatt, characteristic, extraValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;

            default:
                BtBleCallbackManager.e(gatt, characteristic, extraValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;
        }
    }

    @Override
    public void onCallback(Object data) {
        // Cases 2 and 3 reach the two OnBtBleListenerHelper entries in reverse letter order, b
        // then a. Case 4 and the default both use BleEventCbManager with the connect package's
        // listener type.
        switch (callbackType) {
            case 2:
                OnBtBleListenerHelper.b(gatt, characteristic, extraValue, (OnBtBleListener) data);
                return;

            case 3:
                OnBtBleListenerHelper.a(gatt, characteristic, extraValue, (OnBtBleListener) data);
                return;

            case 4:
                BleEventCbManager.b(gatt, characteristic, extraValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;

            default:
                BleEventCbManager.g(gatt, characteristic, extraValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;
        }
    }
}
