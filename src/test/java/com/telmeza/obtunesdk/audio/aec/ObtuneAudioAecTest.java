package com.telmeza.obtunesdk.audio.aec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** External AEC: the LocalVQE engine (its stand-in), latency updates, far-end timeline, barge-in ducking. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ObtuneAudioAecTest {
    private final List<Float> gains = new ArrayList<>();
    private final ObtuneAudioAec aec = new ObtuneAudioAec(RuntimeEnvironment.getApplication(), gains::add, AecLogger.Companion.getNONE());

    private static AecConfig config(boolean ducking, int playbackLatencyMs) {
        return new AecConfig(16000, 1, false, null, ducking, 0.18f, playbackLatencyMs, false, -45f);
    }

    private static byte[] level(int samples, int value) {
        short[] pcm = new short[samples];
        Arrays.fill(pcm, (short) value);
        return pcm(pcm);
    }

    private static int sampleAt(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }

    // The LocalVQE stand-in works in hops of 256 samples (16 ms) and subtracts the reference from the microphone.
    @Test
    public void localVqeCancelsTheFarEndBehindThePlaybackLatency() {
        AecStartResult result = aec.start(config(false, 16));
        assertEquals(AecEngineState.ACTIVE, result.getState());
        assertEquals("localvqe", result.getEngine());
        aec.enqueueFarEnd(level(256, 100), 16000, 1);
        // 16 ms more latency puts another hop of silence before the queued far end.
        assertTrue(aec.updatePlaybackLatencyMs(32));
        byte[] out = aec.processNearEnd(level(3 * 256 + 100, 300));
        // The rest short of a hop waits for the next call.
        assertEquals(3 * 512, out.length);
        assertEquals(300, sampleAt(out, 0));
        assertEquals(300, sampleAt(out, 256));
        assertEquals(200, sampleAt(out, 512));
        aec.stop();
        assertEquals(AecEngineState.STOPPED, aec.getState());
        assertFalse(aec.updatePlaybackLatencyMs(200));
        assertEquals(List.of(1.0f), gains);
    }

    @Test
    public void resetDropsTheQueuedFarEndAndReanchoringAddsTheGapUpToTheLatency() {
        aec.start(config(false, 16));
        aec.enqueueFarEnd(level(256, 100), 16000, 1);
        aec.resetFarTimeline();
        assertEquals(300, sampleAt(aec.processNearEnd(level(512, 300)), 256));
        aec.enqueueFarEnd(level(256, 100), 16000, 1);
        // A 500 ms gap counts as the 16 ms latency.
        aec.reanchorFarTimeline(500);
        aec.enqueueFarEnd(level(256, 50), 16000, 1);
        byte[] out = aec.processNearEnd(level(4 * 256, 300));
        assertEquals(300, sampleAt(out, 0));
        assertEquals(200, sampleAt(out, 256));
        assertEquals(300, sampleAt(out, 512));
        assertEquals(250, sampleAt(out, 768));
    }

    @Test
    public void nearSpeechOverPlaybackDucksItUntilTheNearEndQuietens() {
        aec.start(config(true, 0));
        // Eight hops with the near end well above the far end start a barge-in.
        aec.enqueueFarEnd(level(8 * 256, 1000), 16000, 1);
        aec.processNearEnd(level(8 * 256, 3000));
        assertEquals(List.of(0.18f), gains);
        // Thirty hops without playback end it.
        aec.processNearEnd(level(29 * 256, 3000));
        assertEquals(List.of(0.18f), gains);
        aec.processNearEnd(level(256, 3000));
        assertEquals(List.of(0.18f, 1.0f), gains);
    }

    @Test
    public void latencyOutsideRangeIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> aec.updatePlaybackLatencyMs(1001));
        assertThrows(IllegalArgumentException.class, () -> aec.updatePlaybackLatencyMs(-1));
    }

    @Test
    public void configValidationRejectsWrongNearFormat() {
        assertThrows(IllegalArgumentException.class, () -> new AecConfig(48000, 1, false, null, false, 0.18f, 140, false, -45f));
        assertThrows(IllegalArgumentException.class, () -> new AecConfig(16000, 1, false, null, false, 0.18f, 1001, false, -45f));
    }

    private static byte[] pcm(short... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void farEndConverterKeepsItsTimelineAcrossChunks() {
        Pcm16ToMono16kConverter converter = new Pcm16ToMono16kConverter();
        // 48 kHz stereo: 6 frames per chunk average to mono and resample to 2 samples at 16 kHz.
        short[] stereo = new short[12];
        for (int i = 0; i < 6; i++) {
            stereo[2 * i] = (short) (100 * i);
            stereo[2 * i + 1] = (short) (100 * i + 50);
        }
        int first = converter.convert(pcm(stereo), 48000, 2).length;
        int second = converter.convert(pcm(stereo), 48000, 2).length;
        assertEquals(4, first);
        assertEquals(4, second);
        // 16 kHz mono passes through unchanged, and a format change restarts the timeline.
        byte[] mono = pcm((short) 1, (short) -2, (short) 3);
        assertArrayEquals(mono, converter.convert(mono, 16000, 1));
        // A trailing partial frame is dropped.
        assertEquals(0, converter.convert(new byte[3], 16000, 2).length);
    }
}
