// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Firmware upgrade over the link the subclass provides: reads the firmware file and sends it to
 * the connected device in MTU-sized blocks, reporting progress, on a worker thread; callbacks
 * arrive on the main thread.
 */
public abstract class BluetoothOTAManager {
    public static final int ERR_NO_FIRMWARE = 0x4001;
    public static final int ERR_NO_DEVICE = 0x4002;
    public static final int ERR_SEND_FAILED = 0x4003;
    public static final int ERR_IO = 0x4004;

    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothOTAConfigure configure = BluetoothOTAConfigure.createDefault();
    private volatile BluetoothDevice targetDevice;
    private volatile boolean ota;
    private volatile boolean cancelled;
    private volatile IUpgradeCallback callback;

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure configure) {
        this.configure = configure;
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        if (status == 1) {
            targetDevice = device;
        } else if (device != null && device.equals(targetDevice)) {
            targetDevice = null;
        }
    }

    public BluetoothDevice getTargetDevice() {
        return targetDevice;
    }

    public boolean isOTA() {
        return ota;
    }

    /**
     * Data the device sends is ignored in this stub, and the upgrade below never waits for a
     * reply, unlike the vendor library, which parses the data passed in here to drive the upgrade.
     */
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
    }

    public void onError(BaseError error) {
        IUpgradeCallback cb = callback;
        if (ota && cb != null) {
            ota = false;
            handler.post(() -> cb.onError(error));
        }
    }

    public void startOTA(IUpgradeCallback callback) {
        this.callback = callback;
        String path = configure.getFirmwareFilePath();
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            handler.post(() -> callback.onError(new BaseError(ERR_NO_FIRMWARE, "Firmware file not found: " + path)));
            return;
        }
        BluetoothDevice device = targetDevice != null ? targetDevice : getConnectedDevice();
        if (device == null) {
            handler.post(() -> callback.onError(new BaseError(ERR_NO_DEVICE, "No connected device")));
            return;
        }
        ota = true;
        cancelled = false;
        handler.post(callback::onStartOTA);
        Thread worker = new Thread(() -> send(file, device, callback), "ota-send");
        worker.start();
    }

    private void send(File file, BluetoothDevice device, IUpgradeCallback cb) {
        long total = file.length();
        long sent = 0;
        byte[] block = new byte[Math.max(configure.getMtu(), 20)];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(block)) > 0) {
                if (cancelled) {
                    ota = false;
                    handler.post(cb::onCancelOTA);
                    return;
                }
                byte[] chunk = new byte[n];
                System.arraycopy(block, 0, chunk, 0, n);
                if (!sendDataToDevice(device, chunk)) {
                    ota = false;
                    handler.post(() -> cb.onError(new BaseError(ERR_SEND_FAILED, "Device refused firmware data")));
                    return;
                }
                sent += n;
                float progress = total == 0 ? 100f : sent * 100f / total;
                handler.post(() -> cb.onProgress(1, progress));
            }
        } catch (IOException e) {
            ota = false;
            handler.post(() -> cb.onError(new BaseError(ERR_IO, e.getMessage())));
            return;
        }
        ota = false;
        handler.post(cb::onStopOTA);
    }

    public void cancelOTA() {
        cancelled = true;
    }

    public void release() {
        cancelled = true;
        callback = null;
        targetDevice = null;
    }
}
