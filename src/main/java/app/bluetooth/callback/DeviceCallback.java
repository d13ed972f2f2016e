/*
 * Adapter that holds one Bluetooth device and an integer code and implements the handler
 * interfaces of several SDK callback-manager families. A manager calls onHandle, onCallback or
 * onPost with its own listener as data. The method then casts data to that manager's listener type
 * and hands the stored device to the static entry that callbackType selects. Each method has its
 * own set of codes, and every other code goes to that method's default branch. One instance can
 * therefore be passed to any of these managers, but only its code decides where the event ends up.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.impl.callback.BaseCbManager;
import com.jieli.bluetooth.impl.callback.OnBtBleListenerHelper;
import com.jieli.bluetooth.impl.callback.OnBtSppListenerHelper;
import com.jieli.bluetooth.impl.callback.OnRcspCallbackManager;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtSppListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.BtManagerCallbackHelper;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;
import com.jieli.bluetooth_connect.tool.SppEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.tool.callback.BtEventCallbackHelper;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;
import com.jieli.jl_rcsp.tool.callback.RcspCallbackManager;

/** Forwards a device event to a listener; callbackType selects the SDK manager and event. */
public final class DeviceCallback implements BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl,
        BaseCallbackManager.CallbackImpl {
    /**
     * Fixed at construction and read by all three methods. A code with no case falls to that
     * method's default: for example, 12 in onCallback goes to SppEventCbManager, and 0 in onPost
     * goes to RcspCallbackManager.b.
     */
    public final int callbackType;
    /**
     * Passed unchanged as the first argument of every forwarded call.
     */
    public final BluetoothDevice device;

    public DeviceCallback(BluetoothDevice device, int callbackType) {
        this.callbackType = callbackType;
        this.device = device;
    }

    @Override
    public void onHandle(Object data) {
        switch (callbackType) {
            case 0:
                BtBleCallbackManager.q(device, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) data);
                return;

            default:
                BtEventCallbackHelper.i(device, (com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback) data);
                return;
        }
    }

    @Override
    public void onCallback(Object data) {
        switch (callbackType) {
            case 1:
                OnBtBleListenerHelper.a(device, (OnBtBleListener) data);
                return;

            case 2:
                OnBtSppListenerHelper.a(device, (OnBtSppListener) data);
                return;

            case 3:
                OnRcspCallbackManager.a(device, (OnRcspCallback) data);
                return;

            case 4:
                BluetoothCallbackManager.a(device, (IBluetoothCallback) data);
                return;

            case 5:
                BluetoothCallbackManager.b(device, (IBluetoothCallback) data);
                return;

            case 6:
                BluetoothCallbackManager.c(device, (IBluetoothCallback) data);
                return;

            case 7:
                // The letters do not follow code order: 7 maps to a, 8 to c and 9 to b.
                BtManagerCallbackHelper.a(device, (IBluetoothEventListener) data);
                return;

            case 8:
                BtManagerCallbackHelper.c(device, (IBluetoothEventListener) data);
                return;

            case 9:
                BtManagerCallbackHelper.b(device, (IBluetoothEventListener) data);
                return;

            case 0xa:
                BleEventCbManager.r(device, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) data);
                return;

            case 0xb:
                BluetoothEventCbManager.o(device, (IBluetoothEventCallback) data);
                return;

            default:
                // Catches 0, negative codes and 12 and above, and treats data as the connect
                // package's SPP listener.
                SppEventCbManager.b(device, (com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener) data);
                return;
        }
    }

    @Override
    public void onPost(Object data) {
        // Both branches use RcspCallbackManager with the same rcsp callback type, so the cast
        // cannot fail differently between them. Code 14 selects a, and any other code selects b.
        switch (callbackType) {
            case 14:
                RcspCallbackManager.a(device, (com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback) data);
                return;

            default:
                RcspCallbackManager.b(device, (com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback) data);
                return;
        }
    }
}
