/*
 * Adapter that holds a GATT connection, one descriptor and one int, and forwards them with a
 * manager-supplied listener to the static entry chosen by callbackType. onHandle picks between two
 * OTA manager entries, and onCallback picks among the other two families. data is cast to the
 * listener type of whichever branch runs.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.jieli.bluetooth.impl.callback.BaseCbManager;
import com.jieli.bluetooth.impl.callback.OnBtBleListenerHelper;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/** Forwards a GATT descriptor event to a listener; callbackType selects the SDK manager and event. */
public final class GattDescriptorCallback implements BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    /**
     * In onHandle, 0 picks o and anything else picks l. In onCallback, 2 goes to
     * OnBtBleListenerHelper, 3 to BleEventCbManager.l, and any other code, including 0 and 1, to
     * BleEventCbManager.a.
     */
    public final int callbackType;
    public final BluetoothGatt gatt;
    public final BluetoothGattDescriptor descriptor;
    /**
     * Passed as the third argument to every target, after gatt and descriptor.
     */
    public final int extraValue;

    public GattDescriptorCallback(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int extraValue, int callbackType) {
        this.callbackType = callbackType;
        this.gatt = gatt;
        this.descriptor = descriptor;
        this.extraValue = extraValue;
    }

    @Override
    public void onHandle(Object data) {
        switch (callbackType) {
            case 0:
                BtBleCallbackManager.o(gatt, descriptor, extraValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;

            default:
                BtBleCallbackManager.l(gatt, descriptor, extraValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;
        }
    }

    @Override
    public void onCallback(Object data) {
        // Case 2 casts data to the base bluetooth package's OnBtBleListener. Case 3 and the
        // default cast it to the connect package's listener, so a mismatched code and listener
        // throws ClassCastException.
        switch (callbackType) {
            case 2:
                OnBtBleListenerHelper.a(gatt, descriptor, extraValue, (OnBtBleListener) data);
                return;

            case 3:
                BleEventCbManager.l(gatt, descriptor, extraValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;

            default:
                BleEventCbManager.a(gatt, descriptor, extraValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;
        }
    }
}
