// Stand-in for androidx.media3.common.AudioAttributes (media3-common, an AAR not on Maven Central):
// playback attributes and their platform form.
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes(0, 0, 1);

    public final int contentType;
    public final int flags;
    public final int usage;

    public AudioAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    public AudioAttributesV21 getAudioAttributesV21() {
        return new AudioAttributesV21(new android.media.AudioAttributes.Builder()
                .setContentType(contentType).setFlags(flags).setUsage(usage).build());
    }

    public static final class AudioAttributesV21 {
        public final android.media.AudioAttributes audioAttributes;

        AudioAttributesV21(android.media.AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
        }
    }
}
