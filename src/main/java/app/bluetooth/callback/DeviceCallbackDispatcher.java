/*
 * Carries a Bluetooth device and an int option so that a callback registry can forward them, along
 * with each listener it visits, to a static helper in the SDK, BT-Connect or OTA library.
 * onCallback routes through a single switch on kind: 28 numbered cases plus a default. onHandle
 * ignores kind and always reaches the OTA BLE manager. Every route casts the listener to its own
 * interface, so the kind chosen at construction must match the listener type of the registry that
 * will invoke this dispatcher.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.impl.callback.BaseCbManager;
import com.jieli.bluetooth.impl.callback.OnBrEdrListenerHelper;
import com.jieli.bluetooth.impl.callback.OnBtBleListenerHelper;
import com.jieli.bluetooth.impl.callback.OnBtDevicePairListenerHelper;
import com.jieli.bluetooth.impl.callback.OnBtSppListenerHelper;
import com.jieli.bluetooth.impl.callback.OnRcspCallbackManager;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBrEdrListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtBleListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtDevicePairListener;
import com.jieli.bluetooth.interfaces.bluetooth.OnBtSppListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.ITwsEventListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;
import com.jieli.bluetooth.tool.callback.BluetoothCallbackManager;
import com.jieli.bluetooth.tool.callback.BtManagerCallbackHelper;
import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.bluetooth.tool.callback.RcspEventListenerManager;
import com.jieli.bluetooth.tool.callback.TwsEventListenerHelper;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;
import com.jieli.bluetooth_connect.tool.BleEventCbManager;
import com.jieli.bluetooth_connect.tool.BluetoothEventCbManager;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/**
 * 设备回调分发器。<p>
 * 按 {@code kind} 把 (device, option, listener) 分发到对应的回调管理器方法。
 */
public final class DeviceCallbackDispatcher implements
        BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        CbBasicHelper.ICallbackHandler,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {

    /**
     * Selects the onCallback route. Each of 1 to 28 maps to one helper, and any other value,
     * including 0 and negatives, takes the default.
     */
    public final int kind;
    public final BluetoothDevice device;
    /**
     * Passed through untouched as the second argument of every route. Its meaning is defined by
     * the receiving helper, not here.
     */
    public final int option;

    /**
     * The argument order differs from the field order, because kind comes last here.
     */
    public DeviceCallbackDispatcher(BluetoothDevice device, int option, int kind) {
        this.kind = kind;
        this.device = device;
        this.option = option;
    }

    @Override
    public void onCallback(Object listener) {
        // The case numbers group by listener type: 1–3 OnBrEdrListener, 4–5 OnBtBleListener, 6
        // OnBtDevicePairListener, 7 OnBtSppListener, 8–9 OnRcspCallback, 10–17 IBluetoothCallback,
        // 18–22 IBluetoothEventListener, 23–25 IRcspEventListener, 26 ITwsEventListener, and 27–28
        // the BT-Connect OnBtBleListener. Within a group, numbers do not follow method-name order
        // (case 1 calls c, case 3 calls a), so code that constructs a dispatcher depends on these
        // exact numbers.
        switch (kind) {
            case  1 -> OnBrEdrListenerHelper.c(device, option, (OnBrEdrListener) listener);
            case  2 -> OnBrEdrListenerHelper.b(device, option, (OnBrEdrListener) listener);
            case  3 -> OnBrEdrListenerHelper.a(device, option, (OnBrEdrListener) listener);
            case  4 -> OnBtBleListenerHelper.a(device, option, (OnBtBleListener) listener);
            case  5 -> OnBtBleListenerHelper.b(device, option, (OnBtBleListener) listener);
            case  6 -> OnBtDevicePairListenerHelper.a(device, option, (OnBtDevicePairListener) listener);
            case  7 -> OnBtSppListenerHelper.a(device, option, (OnBtSppListener) listener);
            case  8 -> OnRcspCallbackManager.b(device, option, (OnRcspCallback) listener);
            case  9 -> OnRcspCallbackManager.a(device, option, (OnRcspCallback) listener);
            case 10 -> BluetoothCallbackManager.c(device, option, (IBluetoothCallback) listener);
            case 11 -> BluetoothCallbackManager.e(device, option, (IBluetoothCallback) listener);
            case 12 -> BluetoothCallbackManager.f(device, option, (IBluetoothCallback) listener);
            case 13 -> BluetoothCallbackManager.a(device, option, (IBluetoothCallback) listener);
            case 14 -> BluetoothCallbackManager.b(device, option, (IBluetoothCallback) listener);
            case 15 -> BluetoothCallbackManager.h(device, option, (IBluetoothCallback) listener);
            case 16 -> BluetoothCallbackManager.g(device, option, (IBluetoothCallback) listener);
            case 17 -> BluetoothCallbackManager.d(device, option, (IBluetoothCallback) listener);
            case 18 -> BtManagerCallbackHelper.e(device, option, (IBluetoothEventListener) listener);
            case 19 -> BtManagerCallbackHelper.c(device, option, (IBluetoothEventListener) listener);
            case 20 -> BtManagerCallbackHelper.a(device, option, (IBluetoothEventListener) listener);
            case 21 -> BtManagerCallbackHelper.b(device, option, (IBluetoothEventListener) listener);
            case 22 -> BtManagerCallbackHelper.d(device, option, (IBluetoothEventListener) listener);
            case 23 -> RcspEventListenerManager.a(device, option, (IRcspEventListener) listener);
            case 24 -> RcspEventListenerManager.b(device, option, (IRcspEventListener) listener);
            case 25 -> RcspEventListenerManager.c(device, option, (IRcspEventListener) listener);
            case 26 -> TwsEventListenerHelper.a(device, option, (ITwsEventListener) listener);
            // Cases 27 and 28 cast to the BT-Connect OnBtBleListener, not the SDK one used by
            // cases 4 and 5, even though the simple names are the same.
            case 27 -> BleEventCbManager.m(device, option, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) listener);
            case 28 -> BleEventCbManager.j(device, option, (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) listener);
            // The default casts to IBluetoothEventCallback. An out-of-range kind reaching a
            // registry of another listener type therefore fails with ClassCastException rather
            // than being skipped.
            default -> BluetoothEventCbManager.q(device, option, (IBluetoothEventCallback) listener);
        }
    }

    @Override
    public void onHandle(Object listener) {
        // kind is ignored here, so every instance, whatever route onCallback would take, hands its
        // device and option to BtBleCallbackManager.b.
        BtBleCallbackManager.b(device, option, (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) listener);
    }
}
