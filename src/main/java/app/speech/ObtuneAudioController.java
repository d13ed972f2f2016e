/*
 * Wraps the AEC engine for the speech pipeline, and the aecEnabled flag gates each engine call.
 * While the flag is false, latency updates, far-end timeline resets and near-end processing do
 * nothing. Engine failures are caught and then logged or replaced by a fallback value rather than
 * thrown. The class also posts a host-audio-required event through the dispatcher and logs ignored
 * local route changes.
 */
package app.speech;

import android.content.Context;
import android.util.Log;

import app.bridge.ApiHandler;

import com.telmeza.obtunesdk.audio.aec.AecLogger;
import com.telmeza.obtunesdk.audio.aec.ObtuneAudioAec;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ObtuneAudioController {
    public final ObtuneAudioAec aec;
    /**
     * Volatile, so a change made on one thread is seen by callers and tasks on other threads
     * without locking.
     */
    public volatile boolean aecEnabled;
    public final EventDispatcher callback;
    public final ExecutorService executor;

    public ObtuneAudioController(Context context, EventDispatcher callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.callback = callback;
        Context applicationContext = context.getApplicationContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The engine gets the application context, not the caller's, so it holds nothing tied to a
        // shorter-lived context.
        this.aec = new ObtuneAudioAec(applicationContext, new ApiHandler(13), AecLogger.Companion.getANDROID());
        // A single-thread executor runs submitted tasks one at a time, in order.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    }

    /**
     * Returns false when AEC is off or the engine throws; otherwise it returns the engine's own
     * answer.
     */
    public final boolean updatePlaybackLatency(int latencyMs) {
        Object result;
        if (!this.aecEnabled) {
            return false;
        }
        try {
            result = Boolean.valueOf(this.aec.updatePlaybackLatencyMs(latencyMs));
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        if (result instanceof kotlin.Result.Failure) {
            result = Boolean.FALSE;
        }
        return ((Boolean) result).booleanValue();
    }

    public final void stop(String reason) {
        // The reason gets a prefix, so stop("pause") logs "stop:pause" if the reset fails.
        resetFarTimeline("stop:" + reason);
    }

    public final void resetFarTimeline(String reason) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reason, "reason");
        if (!this.aecEnabled) {
            return;
        }
        Object result;
        try {
            this.aec.resetFarTimeline();
            result = kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        Throwable error = (result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null);
        if (error != null) {
            Log.e("ObtuneAudioController", "AEC far timeline reset failed reason=" + reason, error);
        }
    }

    /**
     * Returns the input unchanged when AEC is off, when the array is empty, or when processing
     * throws. Only a successful engine call replaces it with the engine's output.
     */
    public final byte[] processNearEnd(byte[] audioData) {
        Object result = audioData;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(audioData, "audioData");
        if (this.aecEnabled && audioData.length != 0) {
            Object processed;
            try {
                processed = this.aec.processNearEnd(audioData);
            } catch (Throwable th) {
                processed = kotlin.ResultKt.createFailure(th);
            }
            Throwable error = (processed instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) processed).exception : null);
            if (error == null) {
                result = processed;
            } else {
                Log.e("ObtuneAudioController", "AEC near-end processing failed", error);
            }
            audioData = (byte[]) result;
        }
        return audioData;
    }

    public final void reportHostAudioRequired(String target) {
        EventDispatcher dispatcher = this.callback;
        // The event carries a fixed type and message, and the target is passed through unchanged
        // with the event kind "audioError".
        Map event = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("type", "host_audio_required"), new kotlin.Pair("message", "宿主音频桥未安装，已禁用手机外放回退"));
        dispatcher.postEvent(event, target, "audioError");
    }

    public static void logRouteIgnored(boolean followSystem) {
        Log.d("ObtuneAudioController", "ignore local output route; host owns audio followSystem=" + followSystem);
    }
}
