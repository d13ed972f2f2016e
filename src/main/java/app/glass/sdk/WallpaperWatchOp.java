/*
 * A WatchOpImpl subclass with multi-device mode on in its options. It answers device lookups with
 * the GlassController's target device and sends raw data to that device through the shared RCSP
 * controller.
 */
package app.glass.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.jl_rcsp.impl.WatchOpImpl;

public final class WallpaperWatchOp extends WatchOpImpl {
    public final GlassController owner;

    public WallpaperWatchOp(GlassController glassController) {
        super(1);
        this.owner = glassController;
        this.mOption.setMultiDevice(true);
    }

    @Override
    public final BluetoothDevice getConnectedDevice() {
        return this.owner.getTargetDevice();
    }

    @Override
    public final boolean sendDataToDevice(BluetoothDevice bluetoothDevice, byte[] bArr) {
        // A null device falls back to the controller's target device; if that is also null,
        // nothing is sent and false is returned. Each call logs the address, the payload length (0
        // for a null payload) and the result.
        if (bluetoothDevice == null) {
            bluetoothDevice = this.owner.getTargetDevice();
        }
        boolean z = bluetoothDevice != null && RCSPController.getInstance().sendDataToDevice(bluetoothDevice, bArr);
        Log.d("", "wallpaper sendDataToDevice device = " + (bluetoothDevice == null ? "null" : bluetoothDevice.getAddress()) + ", length = " + (bArr != null ? bArr.length : 0) + ", success = " + z);
        return z;
    }
}
