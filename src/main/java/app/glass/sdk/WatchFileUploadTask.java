/*
 * A Runnable that points the controller's deviceDataNotifier at one Bluetooth device, then creates
 * a watch file there from the given path and reports through WallpaperCallback kind 1.
 */
package app.glass.sdk;

import android.bluetooth.BluetoothDevice;

/** Writes the converted wallpaper file to the device's file system; WallpaperCallback reports its progress. */
public final class WatchFileUploadTask implements Runnable {
    public final GlassController controller;
    public final String path;
    public final BluetoothDevice device;

    public WatchFileUploadTask(GlassController controller, String path, BluetoothDevice device) {
        this.controller = controller;
        this.path = path;
        this.device = device;
    }

    @Override
    public void run() {
        WallpaperWatchOp watchOp = controller.deviceDataNotifier;
        // Switched first, so createWatchFile acts on this device rather than on whichever device
        // was connected before.
        watchOp.switchConnectedDevice(device);
        watchOp.createWatchFile(path, false, new WallpaperCallback(controller, 1));
    }
}
