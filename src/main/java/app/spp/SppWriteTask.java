package app.spp;

import android.bluetooth.BluetoothSocket;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs on the write executor: writes one chunk to the connected socket and answers the host on the
 * main looper, true once the bytes are flushed or a write_failed error.
 */
public final class SppWriteTask implements Runnable {
    public final BluetoothSppPlugin plugin;
    public final byte[] data;
    public final MethodChannel.Result result;

    public SppWriteTask(BluetoothSppPlugin plugin, byte[] data, MethodChannel.Result result) {
        this.plugin = plugin;
        this.data = data;
        this.result = result;
    }

    @Override
    public final void run() {
        BluetoothSocket socket;
        synchronized (this.plugin.socketLock) {
            socket = this.plugin.socket;
        }
        try {
            if (socket == null) {
                throw new IOException("SPP socket is not connected");
            }
            OutputStream output = socket.getOutputStream();
            output.write(this.data);
            output.flush();
            this.plugin.mainHandler.post(() -> this.result.success(true));
        } catch (IOException e) {
            this.plugin.mainHandler.post(() -> this.result.error("write_failed", e.getMessage(), null));
        }
    }
}
