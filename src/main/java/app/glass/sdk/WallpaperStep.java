/*
 * A Runnable that drives the start of a wallpaper upload as a chain of steps sharing one
 * GlassController. Step 0 sends the wallpaper width and gives sendCustomCommand a step 1 instance;
 * step 1 sends the height with a step 2 instance; any other step converts the source image. GIF
 * sources go to the GIF converter and all others to the bitmap converter, whose callbacks then
 * start the upload. Each step fails the pending request when the device or source path is missing.
 */
package app.glass.sdk;

import app.glass.StartGuard;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.io.File;

public final class WallpaperStep implements Runnable {
    public final int step;
    public final GlassController owner;

    public WallpaperStep(GlassController glassController, int i) {
        this.step = i;
        this.owner = glassController;
    }

    @Override
    public final void run() {
        String str;
        switch (this.step) {
            case 0:
                GlassController glassController = this.owner;
                BluetoothDevice targetDevice = glassController.getTargetDevice();
                StartGuard startGuard = glassController.pendingRequest;
                if (targetDevice == null) {
                    glassController.failRequest("Device is null", startGuard);
                    return;
                }
                // The width is sent as two bytes: the part above 255 and the part up to 255. A
                // width of 400 gives 145 and 255, and 200 gives 0 and 200; for 0 to 510 the two
                // add back to the width.
                int i = glassController.wallpaperWidth;
                int i2 = i - 255;
                byte b = (byte) (Math.max(i2, 0) & 0xff);
                if (i2 > 0) {
                    i = 255;
                }
                glassController.sendCustomCommand(targetDevice, new byte[] {-86, -16, 69, b, (byte) (i & 0xff), 85}, "sendWallpaperWidthCommand", new WallpaperStep(glassController, 1));
                return;
            case 1:
                GlassController glassController2 = this.owner;
                BluetoothDevice targetDevice2 = glassController2.getTargetDevice();
                StartGuard startGuard2 = glassController2.pendingRequest;
                if (targetDevice2 == null) {
                    glassController2.failRequest("Device is null", startGuard2);
                    return;
                }
                // The height uses the same split as the width; for example 300 gives 45 and 255.
                int i3 = glassController2.wallpaperHeight;
                int i4 = i3 - 255;
                byte b2 = (byte) (Math.max(i4, 0) & 0xff);
                if (i4 > 0) {
                    i3 = 255;
                }
                glassController2.sendCustomCommand(targetDevice2, new byte[] {-86, -16, 70, b2, (byte) (i3 & 0xff), 85}, "sendWallpaperHeightCommand", new WallpaperStep(glassController2, 2));
                return;
            default:
                GlassController glassController3 = this.owner;
                // The path is read under the same lock the converter callbacks use when they write
                // the converted path.
                synchronized (glassController3.stateLock) {
                    str = glassController3.wallpaperPath;
                }
                // A null or empty source path fails the request before any file work.
                if (TextUtils.isEmpty(str)) {
                    BluetoothDevice targetDevice3 = glassController3.getTargetDevice();
                    StartGuard startGuard3 = glassController3.pendingRequest;
                    glassController3.failRequest("Wallpaper source path is empty", startGuard3);
                    return;
                }
                File parentFile = new File(str).getParentFile();
                // A bare file name has no parent, so the output goes in the current directory.
                if (parentFile == null) {
                    parentFile = new File(".");
                }
                // The output always has the fixed name TEST.RES and sits next to the source; any
                // copy left from an earlier run is deleted before conversion.
                File file = new File(parentFile, "TEST.RES");
                if (file.exists()) {
                    file.delete();
                }
                String absolutePath = file.getAbsolutePath();
                // The extension check ignores case, so "photo.GIF" also takes the GIF path.
                if (str.toLowerCase().endsWith(".gif")) {
                    glassController3.gifConverter.gif2BinAsync(str, absolutePath, 0, new GifCallback(this.owner, absolutePath));
                    return;
                }
                // The kind 0 callback's onStop(boolean, String) stores the converted path and
                // starts the upload.
                glassController3.bmpConverter.bitmapConvert(1, str, absolutePath, new WallpaperCallback(glassController3, 0));
                return;
        }
    }
}
