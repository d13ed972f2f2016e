package app.host;

import app.speech.NativeHostAudio;
import app.speech.OwnerTask;
import app.speech.ResultHandler;
import app.voice.StreamRef;

import kotlin.jvm.internal.Ref;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The host audio transport ("HostAudioTransport") the host app installs through
 * HostBridgeRegistry.install. The host plays the Opus packets of each output stream and, while an
 * input stream runs, hands its microphone Opus packets to listener.receiveInput.
 */
public abstract class HostAudioBridge {
    public volatile NativeHostAudio listener;
    public final ConcurrentHashMap<String, HostOutputChannel> outputs = new ConcurrentHashMap<>();

    /** Plays one Opus packet of the stream. A throw ends the stream with a drain error. */
    protected abstract void playPacket(StreamRef stream, byte[] packet) throws Exception;

    /** Starts capture for the stream. */
    public abstract void startInput(StreamRef stream);

    public abstract void stopInput(String streamId);

    /**
     * Registers the channel and starts its drain thread. After END_OF_STREAM the completion task
     * runs; it reports only while the id still maps to this channel.
     */
    public void startOutput(StreamRef stream) {
        HostOutputChannel channel = new HostOutputChannel(stream);
        Ref.ObjectRef<HostOutputChannel> session = new Ref.ObjectRef<>();
        session.element = channel;
        HostOutputChannel previous = outputs.put(stream.streamId, channel);
        if (previous != null) {
            previous.close();
        }
        Thread drain = new Thread(() -> {
            try {
                while (true) {
                    byte[] packet = channel.queue.take();
                    if (packet == HostOutputChannel.END_OF_STREAM) {
                        break;
                    }
                    playPacket(stream, packet);
                }
                new OwnerTask(this, stream, session, 1).invoke();
            } catch (Throwable error) {
                new ResultHandler(this, stream, session, 2).invoke(String.valueOf(error.getMessage()));
            }
        }, "host-audio-drain-" + stream.streamId);
        drain.setDaemon(true);
        drain.start();
    }
}
