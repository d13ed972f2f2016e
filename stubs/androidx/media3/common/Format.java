// Stand-in for androidx.media3.common.Format (media3-common, an AAR not on Maven Central): the
// audio fields the project reads.
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int channelCount;
    public final int sampleRate;

    private Format(Builder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.channelCount = builder.channelCount;
        this.sampleRate = builder.sampleRate;
    }

    public static final class Builder {
        private String sampleMimeType;
        private int channelCount = NO_VALUE;
        private int sampleRate = NO_VALUE;

        public Builder setSampleMimeType(String sampleMimeType) { this.sampleMimeType = sampleMimeType; return this; }
        public Builder setChannelCount(int channelCount) { this.channelCount = channelCount; return this; }
        public Builder setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }
        public Format build() { return new Format(this); }
    }
}
