/*
 * Coroutine body that starts a SpeechTranslationTask by running initTtsSession and then
 * startRecognizer. On any exception, it passes the message to onError, reports usage and cancels
 * the task's job. invoke launches nothing itself; it creates a fresh instance, runs its body
 * synchronously and returns Unit.
 */
package speech.recognition;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;


public final class StartRecognitionJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public final SpeechTranslationTask task;

    public StartRecognitionJob(SpeechTranslationTask task, Continuation continuation) {
        super(2, continuation);
        this.task = task;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each call returns a new instance that shares the same task.
        return new StartRecognitionJob(this.task, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        StartRecognitionJob job = (StartRecognitionJob) create((kotlinx.coroutines.CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SpeechTranslationTask task = this.task;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows when the coroutine was resumed with a failure result, before any startup work
        // runs.
        kotlin.ResultKt.throwOnFailure(obj);
        try {
            SpeechTranslationTask.initTtsSession(task);
            SpeechTranslationTask.startRecognizer(task);
        } catch (Exception e) {
            Function1 onError = task.onError;
            String message = e.getMessage();
            // A null exception message is passed on as an empty string.
            onError.invoke(message == null ? "" : message);
            task.reportUsage();
            task.reportUsage();
            // Cancelling the task's job also cancels every coroutine launched in the task's scope.
            task.job.cancel(null);
        }
        return Unit.INSTANCE;
    }
}
