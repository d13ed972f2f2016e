/*
 * Holds three untyped values that are cast back to concrete types only when a callback fires,
 * letting one class serve as both an OTA BLE handler and a FatFs result listener. Which casts
 * succeed depends entirely on what the creator stored. Nothing checks the fields.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_fatfs.interfaces.OnFatFsOpResultListener;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.watch.fatfs.FatFsWatch;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * GATT 特征值与 FatFs 资源回调处理器。<p>
 * 三个字段的含义取决于所用的回调接口：
 * {@code onHandle} 时为 (BluetoothGatt, BluetoothGattCharacteristic, byte[])，
 * {@code onResult} 时为 (FatFsWatch, OnUpdateResourceCallback, String)。
 */
public final class GattResourceHandler implements
        BaseCallbackHelper.ICallbackHandler,
        OnFatFsOpResultListener {

    public final Object owner;
    public final Object subject;
    /**
     * Declared Serializable so that both a byte[] and a String fit. A null payload passes either
     * cast.
     */
    public final Serializable payload;

    public GattResourceHandler(Object owner, Object subject, Serializable payload) {
        this.owner = owner;
        this.subject = subject;
        this.payload = payload;
    }

    @Override
    public void onHandle(Object listener) {
        BtBleCallbackManager.i((BluetoothGatt) owner, (BluetoothGattCharacteristic) subject, (byte[]) payload,
                (OnBtBleListener) listener);
    }

    /**
     * The result is cast to a raw ArrayList with no element check and forwarded as the last
     * argument to the watch's a method.
     */
    @Override
    public void onResult(Object result) {
        ((FatFsWatch) owner).a((OnUpdateResourceCallback) subject, (String) payload, (ArrayList) result);
    }
}
