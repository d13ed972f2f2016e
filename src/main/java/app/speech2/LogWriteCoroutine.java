/*
 * Coroutine body that appends a PCM byte array to a file whose path comes from the session
 * manager's getPendingEventId. Each instance captures the manager and the array. create clones it
 * onto a new continuation, and invoke runs the body at once.
 */
package app.speech2;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;

public final class LogWriteCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SpeechSessionManager recorder;
    public final byte[] pcm;

    public LogWriteCoroutine(SpeechSessionManager speechSessionManager, byte[] pcm, Continuation continuation) {
        super(2, continuation);
        this.recorder = speechSessionManager;
        this.pcm = pcm;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new LogWriteCoroutine(this.recorder, this.pcm, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke uses the first argument only through the cast and returns Unit whatever
        // invokeSuspend yields.
        LogWriteCoroutine coroutine = (LogWriteCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // throwOnFailure rethrows when the resume value is a failed Result, before any file work
        // starts.
        kotlin.ResultKt.throwOnFailure(obj);
        SpeechSessionManager speechSessionManager = this.recorder;
        String path = speechSessionManager.getPendingEventId();
        // A null id is replaced by an empty string, so appendToFile always receives a non-null
        // path.
        if (path == null) {
            path = "";
        }
        SpeechSessionManager.Companion.appendToFile(path, this.pcm);
        return Unit.INSTANCE;
    }
}
