package com.telmeza.obtunesdk.audio.aec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** External AEC: the engine start without the LocalVQE runtime, latency updates, far-end timeline. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ObtuneAudioAecTest {
    private final List<Float> gains = new ArrayList<>();
    private final ObtuneAudioAec aec = new ObtuneAudioAec(RuntimeEnvironment.getApplication(), gains::add, AecLogger.Companion.getNONE());

    @Test
    public void withoutNativeRuntimeAudioPassesThrough() {
        AecStartResult result = aec.start(new AecConfig(16000, 1, false, null, false, 0.18f, 140, false, -45f));
        assertEquals(AecEngineState.UNAVAILABLE, result.getState());
        assertEquals("passthrough", result.getEngine());
        byte[] near = new byte[640];
        near[0] = 7;
        aec.enqueueFarEnd(new byte[1920], 48000, 2);
        assertSame(near, aec.processNearEnd(near));
        // No LocalVQE processor takes the hint.
        assertFalse(aec.updatePlaybackLatencyMs(200));
        aec.stop();
        assertEquals(AecEngineState.STOPPED, aec.getState());
        assertEquals(List.of(1.0f), gains);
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
