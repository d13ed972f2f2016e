/*
 * Plays one chunk of PCM audio as a coroutine body. It first asks the system for media audio
 * focus, then, if the shared playback track is initialised, routes output to the speaker, starts
 * the track if it is idle and writes the whole chunk. All audio objects live in static fields of
 * TalreTecSdk, and this body only borrows them. A null audio manager skips the focus and speaker
 * steps, and a missing or uninitialised track drops the chunk without error.
 */
package app.talretec;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class AudioPlayback extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * PCM bytes captured at launch; every copy made by create() reuses this same array.
     */
    public final byte[] $pcm;

    public AudioPlayback(byte[] bArr, Continuation continuation) {
        super(2, continuation);
        this.$pcm = bArr;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AudioPlayback(this.$pcm, continuation);
    }

    /**
     * Builds a fresh instance for the given continuation and runs its body directly. The body
     * never suspends, so returning Unit here matches its result.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        AudioPlayback audioPlayback = (AudioPlayback) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        audioPlayback.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object k;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        Context context = TalreTecSdk.appContext;
        AudioManager audioManager = TalreTecSdk.audioManager;
        if (audioManager != null) {
            AudioAttributes build = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            // The request is stored in TalreTecSdk.focusRequest, with focus changes delivered to
            // the shared holder listener. focusRequested becomes true only on an immediate grant,
            // since delayed gain is refused.
            TalreTecSdk.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(build)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(TalreTecSdk.holder)
                    .build();
            TalreTecSdk.focusRequested = audioManager.requestAudioFocus(
                    TalreTecSdk.focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        AudioTrack audioTrack = TalreTecSdk.playbackTrack;
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            AudioManager audioManager2 = TalreTecSdk.audioManager;
            if (audioManager2 != null) {
                Object obj2 = Unit.INSTANCE;
                // Speakerphone errors are caught and logged under ensureSpeakerRoute, so a routing
                // failure never prevents the write below.
                try {
                    if (!audioManager2.isSpeakerphoneOn()) {
                        audioManager2.setSpeakerphoneOn(true);
                    }
                    k = obj2;
                } catch (Throwable th) {
                    k = ResultKt.createFailure(th);
                }
                Throwable a = k instanceof Result.Failure ? ((Result.Failure) k).exception : null;
                if (a != null) {
                    Log.e("PrilaZaSdk", 
                            "ensureSpeakerRoute failed", a);
                }
            }
            byte[] bArr = this.$pcm;
            // play() is called only on a track that isn't already playing, then the full array
            // from offset 0 is queued.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
            audioTrack.write(bArr, 0, bArr.length);
        }
        return Unit.INSTANCE;
    }
}
