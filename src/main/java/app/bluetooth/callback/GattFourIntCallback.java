/*
 * Adapter that holds a GATT connection and four ints, then forwards them with a manager-supplied
 * listener to a static entry. onHandle ignores callbackType and always uses the same OTA entry.
 * onCallback uses the code to choose among three manager families. data is cast to the listener
 * type of the chosen branch.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

import com.jieli.bluetooth.impl.callback.BaseCbManager;
import com.jieli.bluetooth.impl.callback.OnBtBleListenerHelper;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/** Forwards a GATT event with four int values to a listener; callbackType selects the SDK manager and event. */
public final class GattFourIntCallback implements BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {
    /**
     * Read only by onCallback. Codes 1 to 3 have cases, and any other code, such as 0 or 4, goes
     * to BluetoothEventCbManager.f with an IBluetoothEventCallback.
     */
    public final int callbackType;
    public final BluetoothGatt gatt;
    /**
     * The four values are passed in order, first to fourth, to every target. All are int, so
     * swapping constructor arguments compiles and puts them in the wrong positions without any
     * error.
     */
    public final int firstValue;
    public final int secondValue;
    public final int thirdValue;
    public final int fourthValue;

    public GattFourIntCallback(BluetoothGatt gatt, int firstValue, int secondValue, int thirdValue, int fourthValue, int callbackType) {
        this.callbackType = callbackType;
        this.gatt = gatt;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
    }

    @Override
    public void onHandle(Object data) {
        // Same call for every callbackType, so this works for any code as long as data is the OTA
        // package's OnBtBleListener.
        BtBleCallbackManager.p(gatt, firstValue, secondValue, thirdValue, fourthValue, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
    }

    @Override
    public void onCallback(Object data) {
        // Case 1 needs the base package's OnBtBleListener, case 2 an IBluetoothCallback, and case
        // 3 the connect package's listener.
        switch (callbackType) {
            case 1:
                OnBtBleListenerHelper.a(gatt, firstValue, secondValue, thirdValue, fourthValue, (OnBtBleListener) data);
                return;

            case 2:
                BluetoothCallbackManager.a(gatt, firstValue, secondValue, thirdValue, fourthValue, (IBluetoothCallback) data);
                return;

            case 3:
                BleEventCbManager.k(gatt, firstValue, secondValue, thirdValue, fourthValue, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;

            default:
                BluetoothEventCbManager.f(gatt, firstValue, secondValue, thirdValue, fourthValue, (IBluetoothEventCallback) data);
                return;
        }
    }
}
