// Stand-in for the vendor RCSP watch library (com.jieli.jl_rcsp), served by no registry. Only the
// members the project calls.
package com.jieli.jl_rcsp.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;
import com.jieli.jl_fatfs.model.FatFile;
import com.jieli.jl_rcsp.interfaces.watch.IWatchManager;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback;
import com.jieli.jl_rcsp.model.base.BaseError;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watch-file operations on the device's FAT file system. The subclass provides the link
 * ({@link #getConnectedDevice()}, {@link #sendDataToDevice}); the device's files (path to size)
 * are kept here, so they outlive one operation object. Callbacks arrive on the main thread.
 */
public class WatchOpImpl {
    public static final long CAPACITY = 16L * 1024 * 1024;
    public static final int ERR_NOT_READY = 0x5001;
    public static final int ERR_NO_FILE = 0x5002;
    public static final int ERR_NO_SPACE = 0x5003;
    public static final int ERR_SEND_FAILED = 0x5004;
    /**
     * Unlike the library, which reads the file list from the watch, this stub knows only the files
     * that createWatchFile sent in this process. The map starts empty, and every instance shares
     * it.
     */
    private static final Map<String, Long> DEVICE_FILES = new LinkedHashMap<>();

    protected final Option mOption = new Option();
    private final Manager mWatchManager = new Manager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int func;
    private volatile BluetoothDevice device;

    public WatchOpImpl(int func) {
        this.func = func;
    }

    public BluetoothDevice getConnectedDevice() {
        return device;
    }

    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        return false;
    }

    public void switchConnectedDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void notifyBtDeviceConnection(BluetoothDevice device, int status) {
        if (status == 1) {
            this.device = device;
            mWatchManager.init = true;
        } else if (device != null && device.equals(this.device)) {
            mWatchManager.init = false;
        }
    }

    /**
     * This body is empty in this stub, so data coming from the device is dropped, whereas the
     * library processes it.
     */
    public void notifyReceiveDeviceData(BluetoothDevice device, byte[] data) {
    }

    public boolean isRcspInit() {
        return mWatchManager.init;
    }

    private boolean ready() {
        return mWatchManager.init && getConnectedDevice() != null;
    }

    private static long usedSize() {
        synchronized (DEVICE_FILES) {
            long used = 0;
            for (long size : DEVICE_FILES.values()) used += size;
            return used;
        }
    }

    public void getWatchSysLeftSize(OnWatchOpCallback<Long> callback) {
        handler.post(() -> {
            if (!ready()) {
                callback.onFailed(new BaseError(ERR_NOT_READY, "Watch system is not ready"));
            } else {
                // Free space here is the fixed CAPACITY minus the sizes kept in DEVICE_FILES, so
                // one 1 MiB file leaves 15 MiB. The library asks the watch for this value instead.
                callback.onSuccess(CAPACITY - usedSize());
            }
        });
    }

    public void listWatchList(OnWatchOpCallback<? super ArrayList<FatFile>> callback) {
        handler.post(() -> {
            if (!ready()) {
                callback.onFailed(new BaseError(ERR_NOT_READY, "Watch system is not ready"));
                return;
            }
            ArrayList<FatFile> files = new ArrayList<>();
            synchronized (DEVICE_FILES) {
                for (Map.Entry<String, Long> e : DEVICE_FILES.entrySet()) {
                    String path = e.getKey();
                    files.add(new FatFile(path.substring(path.lastIndexOf('/') + 1), path, e.getValue()));
                }
            }
            callback.onSuccess(files);
        });
    }

    public void deleteWatchFile(String path, OnWatchOpCallback<Boolean> callback) {
        handler.post(() -> {
            Long removed;
            synchronized (DEVICE_FILES) {
                removed = ready() ? DEVICE_FILES.remove(path) : null;
            }
            if (removed == null) {
                callback.onFailed(new BaseError(ready() ? ERR_NO_FILE : ERR_NOT_READY, "Cannot delete " + path));
            } else {
                callback.onSuccess(true);
            }
        });
    }

    /** Sends a local file to the device in blocks; the device keeps it as "/" + its name. */
    public void createWatchFile(String filePath, boolean noNeedCheck, OnFatFileProgressListener listener) {
        File file = new File(filePath);
        BluetoothDevice target = getConnectedDevice();
        handler.post(() -> listener.onStart(filePath));
        if (!ready() || target == null) {
            handler.post(() -> listener.onStop(ERR_NOT_READY));
            return;
        }
        if (!file.isFile()) {
            handler.post(() -> listener.onStop(ERR_NO_FILE));
            return;
        }
        if (!noNeedCheck && file.length() > CAPACITY - usedSize()) {
            handler.post(() -> listener.onStop(ERR_NO_SPACE));
            return;
        }
        new Thread(() -> {
            long total = file.length();
            long sent = 0;
            byte[] block = new byte[512];
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(block)) > 0) {
                    byte[] chunk = new byte[n];
                    System.arraycopy(block, 0, chunk, 0, n);
                    if (!sendDataToDevice(target, chunk)) {
                        handler.post(() -> listener.onStop(ERR_SEND_FAILED));
                        return;
                    }
                    sent += n;
                    float progress = sent * 100f / total;
                    handler.post(() -> listener.onProgress(progress));
                }
            } catch (IOException e) {
                handler.post(() -> listener.onStop(ERR_SEND_FAILED));
                return;
            }
            synchronized (DEVICE_FILES) {
                DEVICE_FILES.put("/" + file.getName(), total);
            }
            handler.post(() -> listener.onStop(0));
        }, "watch-file").start();
    }

    public static class Option {
        private boolean multiDevice;

        public Option setMultiDevice(boolean multiDevice) {
            this.multiDevice = multiDevice;
            return this;
        }

        public boolean isMultiDevice() {
            return multiDevice;
        }
    }

    private static final class Manager implements IWatchManager {
        volatile boolean init;

        @Override
        public boolean isInit() {
            return init;
        }
    }
}
