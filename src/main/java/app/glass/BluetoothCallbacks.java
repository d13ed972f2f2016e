/*
 * Routes Bluetooth callbacks by a kind number fixed at construction, and casts owner to whatever
 * type that branch expects. Kind 0 sends BLE connection changes and BLE or SPP notifications to
 * the GlassSdkPlugin OTA path. Kind 1 passes non-null notification payloads to
 * GlassSdkPlugin.handleCustomData. Kind 2 only adds logging of device data. For notifications,
 * every other kind, including 2, logs the payload, feeds it to DispatchHandler.handleRawData under
 * a transport tag, and then passes it to GlassController.onDeviceDataReceived. Events that a kind
 * does not handle go to the BluetoothCallbackImpl superclass.
 */
package app.glass;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl;

import java.util.UUID;

import app.dispatch.DispatchHandler;
import app.glass.sdk.GlassController;
import app.glass.sdk.HexUtil;

/**
 * 蓝牙回调合一类：按 {@code kind} 分派到对应处理。
 */
public final class BluetoothCallbacks extends BluetoothCallbackImpl {
    /** 宿主对象：GlassSdkPlugin 或 GlassController。 */
    public final Object owner;
    /**
     * Selects the branch in every override and never changes after construction, so one instance
     * keeps a single role.
     */
    public final int kind;

    public BluetoothCallbacks(int kind, Object owner) { this.kind = kind; this.owner = owner; }

    @Override
    public void onBleConnection(BluetoothDevice device, int status) {
        switch (this.kind) {
            case 0:
                // owner 为 GlassSdkPlugin：BLE 连接状态
                ((GlassSdkPlugin) this.owner).getOrCreateOtaManager().onBtDeviceConnection(device, status);
                return;
            default:
                super.onBleConnection(device, status);
        }
    }

    @Override
    public void onDeviceData(BluetoothDevice device, byte[] data) {
        switch (this.kind) {
            case 2:
                // 设备数据日志
                super.onDeviceData(device, data);
                Log.i("JLBleManager", "onDeviceData: " + device.getName() + ", " + HexUtil.toHexString(data));
                return;
            default:
                super.onDeviceData(device, data);
        }
    }

    @Override
    public final void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        switch (this.kind) {
            case 0:
                // owner 为 GlassSdkPlugin：BLE 通知数据
                GlassSdkPlugin.forwardBleOtaData((GlassSdkPlugin) this.owner, device, data);
                return;
            case 1:
                // owner 为 GlassSdkPlugin：自定义 BLE 数据
                if (device != null && data != null) {
                    GlassSdkPlugin.handleCustomData((GlassSdkPlugin) this.owner, data);
                }
                return;
            default:
                // owner 为 GlassController：BLE 数据通知
                super.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
                // This branch reads device.getAddress() and device.getName() without a null check,
                // so device must be non-null. Owner must be a GlassController for the final cast
                // to succeed.
                Log.i("JLBleManager", "onBleDataNotification: " + device.getAddress() + ", " + HexUtil.toHexString(data));
                DispatchHandler dispatchHandler = DispatchHandler.getInstance();
                // The tag names the transport and device: for a device named G1 it reads
                // BLE-case-G1- followed by the address. The SPP path uses the SPP-earbuds- prefix
                // instead.
                String tag = "BLE-case-" + device.getName() + "-" + device.getAddress();
                // The raw bytes reach the dispatcher before the controller, and both receive the
                // same array object.
                dispatchHandler.handleRawData(tag, data);
                GlassController.onDeviceDataReceived((GlassController) this.owner, device, data);
        }
    }

    @Override
    public final void onSppDataNotification(BluetoothDevice device, byte[] data) {
        switch (this.kind) {
            case 0:
                // owner 为 GlassSdkPlugin：SPP 数据
                GlassSdkPlugin.forwardBleOtaData((GlassSdkPlugin) this.owner, device, data);
                return;
            case 1:
                // owner 为 GlassSdkPlugin：自定义 SPP 数据
                if (device != null && data != null) {
                    GlassSdkPlugin.handleCustomData((GlassSdkPlugin) this.owner, data);
                }
                return;
            default:
                // owner 为 GlassController：SPP 数据通知
                super.onSppDataNotification(device, data);
                Log.i("JLBleManager", "onSppDataNotification: " + HexUtil.toHexString(data));
                DispatchHandler dispatchHandler = DispatchHandler.getInstance();
                String tag = "SPP-earbuds-" + device.getName() + "-" + device.getAddress();
                dispatchHandler.handleRawData(tag, data);
                GlassController.onDeviceDataReceived((GlassController) this.owner, device, data);
        }
    }
}
