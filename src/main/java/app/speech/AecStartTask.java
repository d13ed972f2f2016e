/*
 * Runs one AEC on/off change, on whatever thread executes it, using values captured when the task
 * was built. A disable request stops the engine. An enable request starts the engine with a config
 * built from the captured values, logs the start result, and stops the engine again if the
 * controller's aecEnabled flag turned false in the meantime.
 */
package app.speech;

import android.util.Log;

import com.telmeza.obtunesdk.audio.aec.AecConfig;
import com.telmeza.obtunesdk.audio.aec.AecEngineState;
import com.telmeza.obtunesdk.audio.aec.AecStartResult;

public final class AecStartTask implements Runnable {
    public final boolean enable;
    public final ObtuneAudioController controller;
    public final float latencyScale;
    public final int sampleRate;
    public final boolean echoCancel;
    public final float duckingLevel;
    public final boolean requestedDucking;

    public AecStartTask(boolean enable, ObtuneAudioController controller, float latencyScale, int sampleRate, boolean echoCancel, float duckingLevel, boolean requestedDucking) {
        this.enable = enable;
        this.controller = controller;
        this.latencyScale = latencyScale;
        this.sampleRate = sampleRate;
        this.echoCancel = echoCancel;
        this.duckingLevel = duckingLevel;
        this.requestedDucking = requestedDucking;
    }

    @Override
    public final void run() {
        boolean enable = this.enable;
        ObtuneAudioController controller = this.controller;
        float latencyScale = this.latencyScale;
        int sampleRate = this.sampleRate;
        boolean echoCancel = this.echoCancel;
        float duckingLevel = this.duckingLevel;
        boolean requestedDucking = this.requestedDucking;
        // A disable request goes straight to stop and never builds a config.
        if (!enable) {
            controller.aec.stop();
            return;
        }
        // The engine's required sample rate and channel count come from AecConfig constants, while
        // the captured sampleRate is passed separately, further along the argument list.
        AecStartResult startResult = controller.aec.start(new AecConfig(AecConfig.REQUIRED_SAMPLE_RATE_HZ, AecConfig.REQUIRED_CHANNEL_COUNT, false, null, false, latencyScale, sampleRate, echoCancel, duckingLevel));
        AecEngineState state = startResult.getState();
        String engine = startResult.getEngine();
        String message = startResult.getMessage();
        // requestedDucking appears only in this log line and is not passed to start.
        Log.i("ObtuneAudioController", "AEC start state=" + state + " engine=" + engine + " message=" + message + " requestedDucking=" + requestedDucking + " hostOwnedAudio=true");
        // AEC may have been disabled while the engine was starting.
        if (!controller.aecEnabled) {
            controller.aec.stop();
        }
    }
}
