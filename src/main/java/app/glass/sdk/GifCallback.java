/*
 * Receives the result of converting a GIF for a wallpaper upload. On failure it fails the
 * controller's pending request with the converter's message. On success it records the converted
 * file path under the controller's state lock and then starts the upload.
 */
package app.glass.sdk;

import app.glass.StartGuard;

import android.bluetooth.BluetoothDevice;

import com.jieli.lib.gif.GifConverter;
import com.jieli.lib.gif.model.GifBin;

public final class GifCallback implements GifConverter.ResultCallback {
    public final GlassController owner;
    public final String outputPath;

    public GifCallback(GlassController glassController, String str) {
        this.owner = glassController;
        this.outputPath = str;
    }

    @Override
    public final void onError(int i, String str) {
        GlassController glassController = this.owner;
        BluetoothDevice targetDevice = glassController.getTargetDevice();
        StartGuard startGuard = glassController.pendingRequest;
        glassController.failRequest("Gif convert failed: " + str, startGuard);
    }

    @Override
    public final void onSuccess(Object obj) {
        GifBin gifBin = (GifBin) obj;
        GlassController glassController = this.owner;
        synchronized (glassController.stateLock) {
            // When the converter returns no GifBin, the output path given at construction is used,
            // so the upload still points at the file the conversion was asked to write.
            glassController.convertedPath = gifBin == null ? this.outputPath : gifBin.getPath();
        }
        GlassController.uploadWallpaperFile(this.owner);
    }
}
