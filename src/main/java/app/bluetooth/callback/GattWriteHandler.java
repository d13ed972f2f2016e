/*
 * Captures the values of a GATT descriptor or characteristic event so the OTA BaseCallbackHelper
 * can replay them to each BLE listener through onHandle. The constructor chosen fixes kind, and
 * kind in turn decides how target is cast and which BtBleCallbackManager method receives it. The
 * two constructors also take handle and payload in opposite orders, matching the argument order of
 * their target methods.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/**
 * GATT 描述符 / 特征值回调处理器。<p>
 * 按 {@code kind} 分发到对应的回调方法：
 * <ul>
 *   <li>{@code 0} → {@code c(gatt, descriptor, handle, payload, listener)} — 描述符</li>
 *   <li>{@code 1} → {@code m(gatt, characteristic, payload, handle, listener)} — 特征值</li>
 * </ul>
 */
public final class GattWriteHandler implements BaseCallbackHelper.ICallbackHandler {

    /** 0 = descriptor, 1 = characteristic */
    public final int kind;

    public final BluetoothGatt gatt;
    /**
     * Typed as Parcelable because both BluetoothGattCharacteristic and BluetoothGattDescriptor
     * implement it. kind records which of the two is actually held.
     */
    public final Parcelable target;
    public final byte[] payload;
    public final int handle;

    /** 特征值回调 */
    public GattWriteHandler(BluetoothGatt gatt, BluetoothGattCharacteristic target, byte[] payload, int handle) {
        // Overload resolution on the static type of the second parameter sets kind, so a
        // characteristic can never be stored with the descriptor kind.
        this.kind = 1;
        this.gatt = gatt;
        this.target = target;
        this.payload = payload;
        this.handle = handle;
    }

    /** 描述符回调 */
    public GattWriteHandler(BluetoothGatt gatt, BluetoothGattDescriptor target, int handle, byte[] payload) {
        // Here handle comes before payload, the reverse of the characteristic constructor.
        this.kind = 0;
        this.gatt = gatt;
        this.target = target;
        this.handle = handle;
        this.payload = payload;
    }

    @Override
    public final void onHandle(Object listener) {
        // kind is final and only ever 0 or 1, so the default branch always means a characteristic.
        switch (kind) {
            case 0 -> BtBleCallbackManager.c(
                    gatt,
                    (BluetoothGattDescriptor) target,
                    handle, payload,
                    (OnBtBleListener) listener);
            // payload and handle go in the reverse order from case 0, following each manager
            // method's signature.
            default -> BtBleCallbackManager.m(
                    gatt,
                    (BluetoothGattCharacteristic) target,
                    payload, handle,
                    (OnBtBleListener) listener);
        }
    }
}
