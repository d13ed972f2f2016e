package app.voice;

/**
 * One Opus packet of a host input stream, as the host transport hands it in: the stream it belongs
 * to, its sequence number and its bytes.
 */
public final class AudioPacket {
    public final String streamId;
    public final long sequence;
    public final byte[] data;

    public AudioPacket(String streamId, long sequence, byte[] data) {
        this.streamId = streamId;
        this.sequence = sequence;
        this.data = data;
    }
}
