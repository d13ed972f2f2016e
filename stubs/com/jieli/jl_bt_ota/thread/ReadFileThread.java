// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.thread;

import com.jieli.jl_bt_ota.model.base.BaseError;
import java.io.ByteArrayOutputStream;

/** Reads the upgrade file; the blocks read and the error that stopped it are kept here. */
public class ReadFileThread {
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();
    public volatile BaseError error;

    public static void a(ReadFileThread thread, BaseError error) {
        thread.error = error;
    }

    public static void b(ReadFileThread thread, byte[] block) {
        thread.data.write(block, 0, block.length);
    }
}
