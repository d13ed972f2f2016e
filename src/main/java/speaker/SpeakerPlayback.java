package speaker;

import android.media.AudioTrack;
import android.os.SystemClock;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import audioformat.StreamFormat;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Local speaker playback of an Opus stream: packets are decoded to PCM and written to the
 * AudioTrack until END_OF_STREAM, then the track is given time to drain.
 */
public final class SpeakerPlayback {
    public static final byte[] END_OF_STREAM = new byte[0];

    public final AudioTrack audioTrack;
    public final StreamFormat format;
    public final Decoder decoder;
    public final LinkedBlockingQueue packets = new LinkedBlockingQueue();
    public final AtomicBoolean running = new AtomicBoolean(true);
    public final Function1 onError;
    public final Function0 onFinished;

    public SpeakerPlayback(AudioTrack audioTrack, StreamFormat format, OpusDecoder opus, Function1 onError, Function0 onFinished) {
        this.audioTrack = audioTrack;
        this.format = format;
        this.decoder = (packet, length, pcm, frameSize) -> opus.decode(packet, 0, length, pcm, 0, frameSize, false);
        this.onError = onError;
        this.onFinished = onFinished;
    }

    /** Waits until the track has played framesWritten frames; false if the deadline passes first. */
    public boolean awaitDrain(long framesWritten) throws InterruptedException {
        long deadline = SystemClock.uptimeMillis() + 1000L + framesWritten * 1000L / this.format.sampleRate;
        while ((this.audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL) < framesWritten) {
            if (!this.running.get() || SystemClock.uptimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(10L);
        }
        return true;
    }

    public interface Decoder {
        int decode(byte[] packet, int length, short[] pcm, int frameSize) throws OpusException;
    }
}
