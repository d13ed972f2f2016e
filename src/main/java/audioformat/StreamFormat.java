package audioformat;

/** Sample rate and channel count of a PCM stream. */
public final class StreamFormat {
    public final int sampleRate;
    public final int channelCount;

    public StreamFormat(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
