// Stands in for the host app's audio transport (the HostAudioTransport it installs through
// app.voice.HostBridgeRegistry.install): it keeps the Opus packets of every output stream it plays,
// and while an input stream runs it hands the Opus microphone frames it is given to the listener's
// receiveInput, as the host's microphone would.
package host;

import app.host.HostAudioBridge;
import app.speech.NativeHostAudio;
import app.voice.StreamRef;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostAudioStandIn extends HostAudioBridge {
    /** Played Opus packets per output stream id, in play order. */
    public final Map<String, List<byte[]>> played = new ConcurrentHashMap<>();
    /** Every input stream started, in order. */
    public final List<StreamRef> inputsStarted = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<byte[]> microphone = new ConcurrentLinkedQueue<>();
    private volatile StreamRef input;

    @Override
    protected void playPacket(StreamRef stream, byte[] packet) {
        played.computeIfAbsent(stream.streamId, id -> new CopyOnWriteArrayList<>()).add(packet);
    }

    @Override
    public void startInput(StreamRef stream) {
        input = stream;
        inputsStarted.add(stream);
        feed();
    }

    @Override
    public void stopInput(String streamId) {
        StreamRef current = input;
        if (current != null && current.streamId.equals(streamId)) {
            input = null;
        }
    }

    /** Whether an input stream runs: the microphone listens. */
    public boolean listening() {
        return input != null;
    }

    /** The microphone hears these Opus frames: handed in now while an input runs, else at its start. */
    public void speak(List<byte[]> opusFrames) {
        microphone.addAll(opusFrames);
        feed();
    }

    private synchronized void feed() {
        StreamRef current = input;
        NativeHostAudio host = listener;
        if (current == null || host == null) {
            return;
        }
        for (byte[] frame; (frame = microphone.poll()) != null; ) {
            host.receiveInput(current.streamId, frame);
        }
    }
}
