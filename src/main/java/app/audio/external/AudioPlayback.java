/*
 * Plays one chunk of audio bytes on the bridge's shared AudioTrack inside a coroutine. It does
 * nothing until the bridge has hasReceivedAudio set, and it skips a missing or uninitialized
 * track. Otherwise it requests focus and the media route before starting the track and writing to
 * it. When the bridge has resumeRecorderPending set, it reschedules the bridge's
 * stopProtectionTask on the main handler 800 ms out, both after a write and after an exception.
 */
package app.audio.external;

import android.media.AudioTrack;
import android.util.Log;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class AudioPlayback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final byte[] audio;
    public Object scope;
    public final ExternalAudioBridge plugin;

    public AudioPlayback(final ExternalAudioBridge sdkPlugin, byte[] bArr, Continuation continuation) {
        super(2, continuation);
        this.plugin = sdkPlugin;
        this.audio = bArr;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each start gets a new instance carrying the same bridge and bytes, with the coroutine
        // scope kept in scope.
        AudioPlayback audioPlayback = new AudioPlayback(plugin, audio, continuation);
        audioPlayback.scope = value;
        return audioPlayback;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((AudioPlayback) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Unit unit = Unit.INSTANCE;
        Object coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure($result);
        try {
            if (!this.plugin.hasReceivedAudio) {
                return unit;
            }
            AudioTrack track = this.plugin.audioTrack;
            if (track == null) {
                Log.w("PrilaZaSdkPlugin", "AudioTrack is null");
                return unit;
            } else if (track.getState() != 1) {
                Log.e("PrilaZaSdkPlugin", "AudioTrack not initialized");
                return unit;
            } else {
                this.plugin.requestAudioFocus();
                this.plugin.ensureMediaRoute();
                track.play();
                // Writes the whole array in one call. A negative result is an AudioTrack error
                // code and is only logged, so a 3200-byte chunk that gets a negative code back
                // still falls through to the stop-protection step.
                int written = track.write(this.audio, 0, this.audio.length);
                if (written < 0) {
                    Log.e("PrilaZaSdkPlugin", "AudioTrack write error: " + written);
                }
                if (!this.plugin.resumeRecorderPending) {
                    return unit;
                }
                // Removing any pending run before posting again means only one stopProtectionTask
                // is queued, and each new chunk pushes its run back to a full 800 ms.
                this.plugin.mainHandler.removeCallbacks(this.plugin.stopProtectionTask);
                this.plugin.mainHandler.postDelayed(this.plugin.stopProtectionTask, 800L);
                return unit;
            }
        } catch (Exception e) {
            Log.e("PrilaZaSdkPlugin", "Play audio error", e);
            // The same rescheduling runs on an exception, so a failed chunk still leaves stop
            // protection armed while a recorder resume is pending.
            if (this.plugin.resumeRecorderPending) {
                this.plugin.mainHandler.removeCallbacks(this.plugin.stopProtectionTask);
                this.plugin.mainHandler.postDelayed(this.plugin.stopProtectionTask, 800L);
                return unit;
            }
            return unit;
        }
    }
}
