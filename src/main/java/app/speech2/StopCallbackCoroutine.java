/*
 * Runs a stored one-argument callback once with an empty string, as a two-argument suspend lambda
 * that finishes without suspending. invoke builds a fresh copy through create and runs its body
 * directly on the calling thread.
 */
package app.speech2;

public final class StopCallbackCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final kotlin.jvm.functions.Function1 onResult;

    public StopCallbackCoroutine(kotlin.jvm.functions.Function1 function2, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.onResult = function2;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new StopCallbackCoroutine(this.onResult, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        StopCallbackCoroutine p = (StopCallbackCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // The body has no suspension point, so the value from invokeSuspend is dropped and Unit is
        // returned.
        p.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSingletons = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows when the coroutine was resumed with a failure, so the callback is skipped in
        // that case.
        kotlin.ResultKt.throwOnFailure(obj);
        this.onResult.invoke("");
        return kotlin.Unit.INSTANCE;
    }
}
