// Stands in for the LocalVQE runtime (the native libraries localvqe, localvqe_jni and
// obtune_aec_config behind LocalVqeNative's external functions), a neural echo-cancellation engine
// that is not rebuilt. Robolectric serves it: LocalVqeNative's package is instrumented, so its
// System.loadLibrary calls do nothing, and this shadow (named in robolectric.properties) implements
// the external functions. A context opens only for a model file that exists; the engine runs at
// 16 kHz with a fixed hop; each frame's output is the microphone minus the reference frame, clipped
// to 16 bits, and with the noise gate on a frame below its threshold comes out silent.
package localvqe;

import com.pelvorix.obtuneai.obtune_ai.LocalVqeNative;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalVqeNative.class)
public class LocalVqeStandIn {
    private static final int SAMPLE_RATE = 16_000;
    private static final int HOP = 256;
    private static final AtomicLong NEXT = new AtomicLong(1);
    /** Open contexts and their noise gate threshold as a linear level, 0 with the gate off. */
    private static final Map<Long, Double> CONTEXTS = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeNewWithThreads(String modelPath, String frontendPath, int threads) {
        if (modelPath == null || !new File(modelPath).isFile()) {
            return 0;
        }
        long context = NEXT.getAndIncrement();
        CONTEXTS.put(context, 0.0);
        return context;
    }

    @Implementation
    protected static int nativeHopLength(long context) {
        return CONTEXTS.containsKey(context) ? HOP : -1;
    }

    @Implementation
    protected static int nativeSampleRate(long context) {
        return CONTEXTS.containsKey(context) ? SAMPLE_RATE : -1;
    }

    @Implementation
    protected static int nativeProcessFrame(long context, short[] mic, short[] reference, short[] output) {
        Double gate = CONTEXTS.get(context);
        if (gate == null || mic.length < HOP || reference.length < HOP || output.length < HOP) {
            return -1;
        }
        double energy = 0;
        for (int i = 0; i < HOP; i++) {
            int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mic[i] - reference[i]));
            output[i] = (short) sample;
            energy += (double) sample * sample;
        }
        if (Math.sqrt(energy / HOP) < gate) {
            Arrays.fill(output, 0, HOP, (short) 0);
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetNoiseGate(long context, boolean enabled, float thresholdDbfs) {
        if (CONTEXTS.replace(context, enabled ? Short.MAX_VALUE * Math.pow(10, thresholdDbfs / 20.0) : 0.0) == null) {
            return -1;
        }
        return 0;
    }

    /** The stand-in keeps no streaming state between frames, so a reset leaves nothing to clear. */
    @Implementation
    protected static void nativeReset(long context) {
    }

    @Implementation
    protected static void nativeFree(long context) {
        CONTEXTS.remove(context);
    }
}
