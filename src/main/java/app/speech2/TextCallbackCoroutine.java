/*
 * Passes a fixed text to a one-argument callback, as a two-argument suspend lambda that finishes
 * without suspending. The text and callback are captured at construction, and invoke runs a fresh
 * copy made by create directly on the calling thread.
 */
package app.speech2;

public final class TextCallbackCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final kotlin.jvm.functions.Function1 onResult;
    public final String text;

    public TextCallbackCoroutine(String str, kotlin.jvm.functions.Function1 function2, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.onResult = function2;
        this.text = str;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        // create carries both captured values over, so every copy delivers the same text to the
        // same callback.
        kotlin.jvm.functions.Function1 function2 = this.onResult;
        String str = this.text;
        return new TextCallbackCoroutine(str, function2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TextCallbackCoroutine p = (TextCallbackCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // No suspension point exists, so the result of invokeSuspend is dropped and Unit is
        // returned.
        p.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSingletons = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resumption throws here and the text is never delivered.
        kotlin.ResultKt.throwOnFailure(obj);
        this.onResult.invoke(this.text);
        return kotlin.Unit.INSTANCE;
    }
}
