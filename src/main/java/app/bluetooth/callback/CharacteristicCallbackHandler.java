/*
 * Bundles a GATT connection and one characteristic so that a listener registry can later pass
 * them, together with the listener it is visiting, to a static helper in one of three Bluetooth
 * libraries. onCallback picks its helper by kind, while onHandle ignores kind and always goes to
 * the OTA helper. All fields are final and set once in the constructor, so nothing changes between
 * calls.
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

/**
 * GATT 特征值回调分发器。<p>
 * {@code onCallback} 按 {@code kind} 分发：
 * <ul>
 *   <li>{@code 1} → SDK 层 {@code OnBtBleListenerHelper.a}</li>
 *   <li>其它 → BT-Connect 层 {@code BleEventCbManager.c}</li>
 * </ul>
 * {@code onHandle} 总是调用 OTA 层 {@code BtBleCallbackManager.g}。
 */
public final class CharacteristicCallbackHandler implements
        BaseCallbackHelper.ICallbackHandler,
        BaseCbManager.CallbackImpl,
        com.jieli.bluetooth_connect.tool.BaseCbManager.CallbackImpl {

    /** 1 = SDK Impl, 其它 = BT-Connect（仅用于 onCallback） */
    public final int kind;

    /**
     * Stored exactly as given, with no null check, and passed on unchanged to whichever helper
     * runs.
     */
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;

    public CharacteristicCallbackHandler(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int kind) {
        this.kind = kind;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public void onCallback(Object listener) {
        // Only the exact value 1 selects the SDK helper, and 0, 2 or negative values all fall to
        // BT-Connect. A listener of the wrong library's type then fails the cast with
        // ClassCastException.
        switch (kind) {
            case 1 -> OnBtBleListenerHelper.a(
                    gatt, characteristic, (OnBtBleListener) listener);
            default -> BleEventCbManager.c(
                    gatt, characteristic,
                    (com.jieli.bluetooth_connect.interfaces.listener.OnBtBleListener) listener);
        }
    }

    @Override
    public void onHandle(Object listener) {
        // The listener is cast to the OTA library's OnBtBleListener, a type distinct from both
        // used in onCallback, so each registry must hand over listeners from its own library.
        BtBleCallbackManager.g(gatt, characteristic,
                (com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener) listener);
    }
}
