// Stand-in for the vendor image conversion library (com.jieli.bmp_convert), served by no registry.
// Only the members the project calls.
package com.jieli.bmp_convert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts an image file to the device's raw picture format: width and height as two
 * little-endian 16-bit values, then the pixels as RGB565, little-endian, row by row. Runs on a
 * worker thread.
 */
public class BmpConvert {
    public void bitmapConvert(int type, String inputPath, String outputPath, OnConvertListener listener) {
        new Thread(() -> {
            listener.onStart(inputPath);
            Bitmap bitmap = BitmapFactory.decodeFile(inputPath);
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                listener.onStop(false, "Cannot decode image: " + inputPath);
                return;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            byte[] out = new byte[4 + pixels.length * 2];
            out[0] = (byte) w;
            out[1] = (byte) (w >> 8);
            out[2] = (byte) h;
            out[3] = (byte) (h >> 8);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int rgb565 = ((p >> 8) & 0xF800) | ((p >> 5) & 0x07E0) | ((p >> 3) & 0x001F);
                out[4 + i * 2] = (byte) rgb565;
                out[5 + i * 2] = (byte) (rgb565 >> 8);
            }
            try (OutputStream os = new FileOutputStream(outputPath)) {
                os.write(out);
            } catch (IOException e) {
                listener.onStop(false, e.getMessage());
                return;
            }
            listener.onStop(true, outputPath);
        }, "bmp-convert").start();
    }

    /** Hands a finished conversion to its listener. */
    public void a(ConvertResult result, OnConvertListener listener, String message) {
        listener.onStop(result, message);
    }
}
