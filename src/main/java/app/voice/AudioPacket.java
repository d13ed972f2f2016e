package app.voice;

/**
 * One Opus packet of a host input stream, as the host transport hands it in: the stream it belongs
 * to and its bytes.
 */
public final class AudioPacket {
    public final String streamId;
    public final byte[] data;

    public AudioPacket(String streamId, byte[] data) {
        this.streamId = streamId;
        this.data = data;
    }
}
