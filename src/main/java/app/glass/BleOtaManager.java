/*
 * Adapts the OTA manager's transport hooks to the RCSP controller singleton. Connect, disconnect
 * and data writes go to RCSPController, while the connected device and its GATT come from the
 * plugin's resolveConnectedDevice. A null device or null data is dropped rather than forwarded.
 */
package app.glass;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;

public final class BleOtaManager extends BluetoothOTAManager {
    public final GlassSdkPlugin plugin;

    public BleOtaManager(GlassSdkPlugin owner, Context context) {
        super(context);
        this.plugin = owner;
    }

    @Override
    public final void connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // The connect is fire-and-forget, and a null device is dropped without any report back to
        // the OTA manager.
        if (bluetoothDevice != null) {
            RCSPController.getInstance().connectDevice(bluetoothDevice, 0);
        }
    }

    @Override
    public final void disconnectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            RCSPController.getInstance().disconnectDevice(bluetoothDevice);
        }
    }

    @Override
    public final BluetoothDevice getConnectedDevice() {
        // The device is resolved through the plugin on every call, so it follows whatever device
        // the plugin currently reports.
        return plugin.resolveConnectedDevice();
    }

    @Override
    public final BluetoothGatt getConnectedBluetoothGatt() {
        BluetoothDevice connectedDevice = plugin.resolveConnectedDevice();
        // With no resolved device there is no GATT to look up, so null is returned before the
        // controller is touched.
        if (connectedDevice == null) {
            return null;
        }
        return RCSPController.getInstance().getBtOperation().getDeviceGatt(connectedDevice);
    }

    @Override
    public final boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        // Returns false for a null device or null data, so the OTA manager sees a failed write.
        if (device != null && data != null) {
            return RCSPController.getInstance().sendDataToDevice(device, data);
        }
        return false;
    }
}
