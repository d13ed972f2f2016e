package app.spp;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The reader thread of a connected RFCOMM socket: every chunk read goes to the host as a data
 * event. When the stream ends or fails while this socket is still the plugin's, the session is
 * closed with a disconnected event; a socket closed by disconnect() ends the loop quietly.
 */
public final class SppReader implements Runnable {
    public final BluetoothSocket socket;
    public final BluetoothSppPlugin plugin;

    public SppReader(BluetoothSocket socket, BluetoothSppPlugin plugin) {
        this.socket = socket;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        byte[] buffer = new byte[1024];
        String reason = "SPP connection closed";
        try {
            InputStream input = this.socket.getInputStream();
            while (!Thread.currentThread().isInterrupted()) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    // Mask 4 drops the message; the bytes travel as data.
                    BluetoothSppPlugin.sendEvent(this.plugin, "data", Arrays.copyOf(buffer, read), null, 4);
                }
            }
        } catch (IOException e) {
            reason = "SPP read failed: " + e.getMessage();
        }
        boolean current;
        synchronized (this.plugin.socketLock) {
            current = this.plugin.socket == this.socket;
        }
        if (current && !this.plugin.destroyed) {
            this.plugin.disconnect(reason, true);
        }
    }
}
