package app.speech2;

/**
 * Runs once and always gives onResult an empty string, ignoring what the coroutine was started
 * with.
 */
public final class FlushCallbackCoroutine extends N3.i_2 implements V3.c_2 {
    public final V3.b_2 onResult;

    public FlushCallbackCoroutine(V3.b_2 function2, L3.d_2 continuation) {
        super(2, continuation);
        this.onResult = function2;
    }

    @Override
    public final L3.d_2 create(Object obj, L3.d_2 continuation) {
        return new FlushCallbackCoroutine(this.onResult, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invocation builds a fresh instance and returns Unit regardless of the callback's
        // result.
        FlushCallbackCoroutine p = (FlushCallbackCoroutine) create((n5.t_2) obj, (L3.d_2) obj2);
        H3.p_2 unit = H3.p_2.a;
        p.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        M3.a_2 coroutineSingletons = M3.a_2.COROUTINE_SUSPENDED;
        r2.d_2.D(obj);
        this.onResult.invoke("");
        return H3.p_2.a;
    }
}
