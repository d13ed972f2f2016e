// Stand-in for the vendor GIF conversion library (com.jieli.lib.gif), served by no registry. Only the
// members the project calls.
package com.jieli.lib.gif;

import com.jieli.lib.gif.model.GifBin;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Converts a GIF animation to the device's animation file. The device plays the GIF data as is,
 * so the converter checks the GIF signature and writes the file to the output path, on a worker
 * thread.
 */
public class GifConverter {
    public static final int ERR_NOT_GIF = 1;
    public static final int ERR_IO = 2;
    private static final GifConverter INSTANCE = new GifConverter();

    public interface ResultCallback {
        void onSuccess(Object result);

        void onError(int code, String message);
    }

    public static GifConverter getInstance() {
        return INSTANCE;
    }

    public void gif2BinAsync(String inputPath, String outputPath, int quality, ResultCallback callback) {
        new Thread(() -> {
            byte[] data;
            try {
                data = Files.readAllBytes(new File(inputPath).toPath());
            } catch (IOException e) {
                callback.onError(ERR_IO, e.getMessage());
                return;
            }
            if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
                callback.onError(ERR_NOT_GIF, "Not a GIF file: " + inputPath);
                return;
            }
            try {
                Files.write(new File(outputPath).toPath(), data);
            } catch (IOException e) {
                callback.onError(ERR_IO, e.getMessage());
                return;
            }
            callback.onSuccess(new GifBin(outputPath));
        }, "gif-convert").start();
    }

    public static final int ERR_BUSY = 3;

    /** Tells the callback that a conversion is already running. */
    public static void a(ResultCallback callback) {
        callback.onError(ERR_BUSY, "A conversion is already running");
    }

    /** Hands a finished conversion to its callback. */
    public static void a(ResultCallback callback, boolean success, com.jieli.lib.gif.model.GifConvertResult result, String message) {
        if (success) {
            callback.onSuccess(result.getOutput());
        } else {
            callback.onError(result.getCode(), message);
        }
    }
}
