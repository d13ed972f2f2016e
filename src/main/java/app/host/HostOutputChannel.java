package app.host;

import app.voice.StreamRef;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One output stream on the host transport: the Opus packets waiting to be drained to the host,
 * ended by END_OF_STREAM.
 */
public final class HostOutputChannel {
    public static final byte[] END_OF_STREAM = new byte[0];

    public final StreamRef stream;
    public final AtomicBoolean active = new AtomicBoolean(true);
    public final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(256);

    public HostOutputChannel(StreamRef stream) {
        this.stream = stream;
    }

    /** Drops what is still queued and wakes the drain thread, which then ends. */
    public void close() {
        active.set(false);
        queue.clear();
        queue.offer(END_OF_STREAM);
    }
}
