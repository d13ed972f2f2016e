package app.glass.sdk;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;

/** Result of switching the device's advertising broadcast off on connection; nothing waits on it. */
public final class AdvBroadcastCallback implements OnRcspActionCallback<Boolean> {
    @Override
    public void onSuccess(BluetoothDevice device, Boolean result) {
    }

    @Override
    public void onError(BluetoothDevice device, BaseError error) {
    }
}
