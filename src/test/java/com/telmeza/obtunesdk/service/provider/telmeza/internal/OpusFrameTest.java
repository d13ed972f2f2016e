/*
 * Exercises the Opus codec on 20 ms frames. It checks a 16 kHz mono round trip through OpusEncoder
 * and OpusCodec.decode, and that resampleFrom48k halves 48 kHz input. It also checks that
 * OpusException is raised once an encoder or decoder is closed, or when an encoder is built
 * without an application.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusApplication;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusEncoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;
import org.junit.Test;

/** The 20 ms Opus frames every audio service sends and receives. */
public class OpusFrameTest {
    /**
     * One 20 ms mono frame at 16 kHz: 320 samples of a 440 Hz sine, peak 8000, stored as 16-bit
     * little-endian PCM in 640 bytes.
     */
    private static byte[] tonePcm() {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    @Test
    public void aFrameEncodedAndDecodedKeepsItsLengthAndSound() throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        byte[] packet = new byte[4000];
        long energy = 0;
        byte[] pcm = null;
        // The codec needs a few frames to settle; the third decoded frame carries the tone.
        for (int f = 0; f < 3; f++) {
            short[] samples = OpusCodec.toShorts(tonePcm());
            // n is the packet length; the copy below trims the 4000-byte buffer so decode sees
            // only packet bytes.
            int n = encoder.encode(samples, 0, 320, packet, 0, packet.length);
            byte[] frame = new byte[n];
            System.arraycopy(packet, 0, frame, 0, n);
            pcm = OpusCodec.decode(decoder, 16000, 1, frame);
        }
        assertEquals(640, pcm.length);
        for (short s : OpusCodec.toShorts(pcm)) energy += Math.abs(s);
        // A sine of peak 8000 averages about 5093 in absolute value; the bar only demands a mean
        // above 1000.
        assertTrue("decoded audio is silent", energy > 320 * 1000);
    }

    @Test
    public void fortyEightKilohertzAudioIsHalvedToTwentyFour() {
        byte[] pcm48 = new byte[960 * 2 * 2];
        // 960 stereo samples at 48 kHz make 3840 bytes; the expected 1920 is half.
        assertEquals(960 * 2, OpusCodec.resampleFrom48k(pcm48, 2).length);
    }

    @Test
    public void aClosedCodecRefusesWork() throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        encoder.close();
        // A second close must not throw.
        encoder.close();
        assertThrows(OpusException.class, () -> encoder.encode(new short[320], 0, 320, new byte[4000], 0, 4000));
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        decoder.close();
        assertThrows(OpusException.class, () -> OpusCodec.decode(decoder, 16000, 1, new byte[] {0x08}));
        assertThrows(OpusException.class, () -> new OpusEncoder(16000, 1, null));
    }
}
