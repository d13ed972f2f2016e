package app.speech2;

/**
 * Runs once to deliver an empty string to onResult. The coroutine argument never supplies the
 * value.
 */
public final class ResetCallbackCoroutine extends N3.i_2 implements V3.c_2 {
    public final V3.b_2 onResult;

    public ResetCallbackCoroutine(V3.b_2 function2, L3.d_2 continuation) {
        super(2, continuation);
        this.onResult = function2;
    }

    @Override
    public final L3.d_2 create(Object obj, L3.d_2 continuation) {
        return new ResetCallbackCoroutine(this.onResult, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A fresh instance runs per invocation, and the result is always Unit whatever onResult
        // returns.
        ResetCallbackCoroutine p = (ResetCallbackCoroutine) create((n5.t_2) obj, (L3.d_2) obj2);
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
