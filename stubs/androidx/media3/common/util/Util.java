// Stand-in for androidx.media3.common.util.Util (media3-common, an AAR not on Maven Central): the
// channel-mask helper the project calls.
package androidx.media3.common.util;

import android.media.AudioFormat;

public final class Util {
    /** The AudioTrack channel mask for a channel count, or CHANNEL_INVALID. */
    public static int getAudioTrackChannelConfig(int channelCount) {
        switch (channelCount) {
            case 1: return AudioFormat.CHANNEL_OUT_MONO;
            case 2: return AudioFormat.CHANNEL_OUT_STEREO;
            case 3: return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4: return AudioFormat.CHANNEL_OUT_QUAD;
            case 5: return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6: return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7: return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8: return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            case 10: return AudioFormat.CHANNEL_OUT_5POINT1POINT4;
            case 12: return AudioFormat.CHANNEL_OUT_7POINT1POINT4;
            default: return AudioFormat.CHANNEL_INVALID;
        }
    }
}
