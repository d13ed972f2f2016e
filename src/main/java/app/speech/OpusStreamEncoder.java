/*
 * Encodes 16-bit little-endian PCM into Opus packets for one stream and queues each packet on the
 * host output channel registered under that stream's id. The constructor sets up a voice encoder
 * at low complexity with a bitrate of at most 24 kbps. encodeToQueue converts the bytes to
 * samples, then works out a 20 ms frame size that the encoder's frame-duration setting allows. It
 * encodes one frame and offers the packet to the channel queue. It returns false when there is no
 * active channel, the packet is empty, or the queue refuses it.
 */
package app.speech;

import app.host.HostAudioBridge;
import app.host.HostOutputChannel;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusFramesize;
import io.github.jaredmdobson.concentus.OpusSignal;
import app.voice.StreamRef;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public final class OpusStreamEncoder {
    public final StreamRef config;
    public final OpusEncoder encoder;
    public final int frameBytes;
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public OpusStreamEncoder(StreamRef streamRef) throws OpusException {
        this.config = streamRef;
        int sampleRate = streamRef.sampleRate;
        int channelCount = streamRef.channelCount;
        OpusEncoder opusEncoder = new OpusEncoder(sampleRate, channelCount, OpusApplication.OPUS_APPLICATION_VOIP);
        // The bitrate is the smaller of 24000 and 300000 per channel, so mono and stereo both get
        // 24000.
        int maxBitrate = channelCount * 300000;
        opusEncoder.setBitrate(24000 <= maxBitrate ? 24000 : maxBitrate);
        opusEncoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
        opusEncoder.setComplexity(0);
        this.encoder = opusEncoder;
        // One 20 ms frame in bytes: 48000 Hz mono gives 960 samples × 2 = 1920 bytes, and 16000 Hz
        // gives 640.
        this.frameBytes = sampleRate * 20 / 1000 * channelCount * 2;
    }

    public final boolean encodeToQueue(byte[] pcm16leMono, HostAudioBridge registry) throws OpusException {
        // An odd trailing byte is dropped, since a sample needs two bytes.
        int sampleCount = pcm16leMono.length / 2;
        short[] samples = new short[sampleCount];
        ByteBuffer.wrap(pcm16leMono).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // 1275 bytes is the largest packet Opus produces for one frame.
        byte[] packet = new byte[1275];
        StreamRef streamRef = this.config;
        int requestedFrameSize = streamRef.sampleRate * 20 / 1000;
        OpusEncoder opusEncoder = this.encoder;
        OpusFramesize applicationType = opusEncoder.getExpertFrameDuration();
        int encoderSampleRate = opusEncoder.getSampleRate();
        // 2.5 ms of samples is the smallest frame Opus accepts, for example 120 at 48000 Hz.
        int minFrameSize = encoderSampleRate / 400;
        int frameSize;
        // Resolves the frame size the encoder accepts; -1 marks an invalid one.
        resolve: {
            if (requestedFrameSize >= minFrameSize) {
                if (applicationType == OpusFramesize.OPUS_FRAMESIZE_ARG) {
                    frameSize = requestedFrameSize;
                } else if (applicationType == OpusFramesize.OPUS_FRAMESIZE_VARIABLE) {
                    frameSize = encoderSampleRate / 50;
                } else {
                    // For a fixed-duration setting the size starts at 60 ms and is capped by 2.5
                    // ms doubled once per setting step past 2.5 ms. For example the 10 ms setting
                    // at 48000 Hz gives min(2880, 120<<2=480) = 480.
                    if (applicationType.ordinal() < OpusFramesize.OPUS_FRAMESIZE_2_5_MS.ordinal() || applicationType.ordinal() > OpusFramesize.OPUS_FRAMESIZE_60_MS.ordinal()) {
                        frameSize = -1;
                        break resolve;
                    }
                    frameSize = encoderSampleRate * 3 / 50;
                    int maxFrameSize = minFrameSize << (applicationType.ordinal() - OpusFramesize.OPUS_FRAMESIZE_2_5_MS.ordinal());
                    if (frameSize >= maxFrameSize) {
                        frameSize = maxFrameSize;
                    }
                }
                // The size must not exceed the 20 ms request and must equal 2.5, 5, 10, 20, 40 or
                // 60 ms at the encoder rate. At 48000 Hz those are 120, 240, 480, 960, 1920 and
                // 2880 samples, and any other size becomes -1.
                if (frameSize <= requestedFrameSize) {
                    if (frameSize * 400 != encoderSampleRate && frameSize * 200 != encoderSampleRate && frameSize * 100 != encoderSampleRate) {
                        int fiftyFrames = frameSize * 50;
                        if (fiftyFrames != encoderSampleRate && frameSize * 25 != encoderSampleRate && fiftyFrames != encoderSampleRate * 3) {
                            frameSize = -1;
                        }
                    }
                } else {
                    frameSize = -1;
                }
            } else {
                frameSize = -1;
            }
        }
        if (frameSize < 0) {
            frameSize = -1;
        }
        // For example at 48000 Hz with 960-sample frames, a 500-sample buffer throws here.
        if (frameSize > sampleCount) {
            throw new IllegalArgumentException("Not enough samples provided in input signal: Expected " + frameSize + " samples, found " + sampleCount);
        }
        try {
            // Only the first frameSize samples are encoded, and any samples past one frame are not
            // used.
            int encodedLength = this.encoder.encode(samples, 0, frameSize, packet, 0, packet.length);
            // A result of -1 is reported as a bad argument, and other negative results as an
            // OpusException carrying that code.
            if (encodedLength < 0) {
                if (encodedLength != -1) {
                    throw new OpusException("An error occurred during encoding", encodedLength);
                }
                throw new IllegalArgumentException("OPUS_BAD_ARG while encoding");
            }
            String streamId = streamRef.streamId;
            byte[] encoded = Arrays.copyOf(packet, encodedLength);
            HostOutputChannel speakerSession = registry.outputs.get(streamId);
            // With no registered channel, an inactive one, or an empty packet, the packet is
            // dropped and false is returned.
            if (speakerSession == null || !speakerSession.active.get() || encoded.length == 0) {
                return false;
            }
            LinkedBlockingQueue queue = speakerSession.queue;
            // offer does not block, so a full queue drops the packet and returns false.
            return queue.offer(Arrays.copyOf(encoded, encoded.length));
        } catch (ArithmeticException error) {
            // Arithmetic failures inside the encoder surface as an OpusException instead of
            // escaping unchecked.
            throw new OpusException("Internal error during encoding: " + error.getMessage(), 1);
        }
    }
}
