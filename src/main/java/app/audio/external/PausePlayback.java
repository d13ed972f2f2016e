/*
 * Pauses the bridge's shared AudioTrack from a coroutine, leaving a missing, uninitialized or
 * non-playing track untouched.
 */
package app.audio.external;

import android.media.AudioTrack;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class PausePlayback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ExternalAudioBridge plugin;

    public PausePlayback(ExternalAudioBridge sdkPlugin, Continuation continuation) {
        super(2, continuation);
        this.plugin = sdkPlugin;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Only the bridge carries over to the new instance; the scope argument is unused.
        return new PausePlayback(this.plugin, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((PausePlayback) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Object coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure($result);
        // The track is read once into a local, so every check and the pause apply to the same
        // object even if the bridge field is replaced meanwhile.
        AudioTrack activeTrack = this.plugin.audioTrack;
        // Pause only an initialized track that is currently playing
        if (activeTrack != null && activeTrack.getState() == 1 && activeTrack.getPlayState() == 3) {
            activeTrack.pause();
        }
        // Returns Unit directly, since nothing here suspends.
        return Unit.INSTANCE;
    }
}
