package app.speech2;

/**
 * Delivers message to onResult inside a coroutine. The string is passed unchanged, including a
 * null or empty one.
 */
public final class MessageCallbackCoroutine extends N3.i_2 implements V3.c_2 {
    public final V3.b_2 onResult;
    public final String message;

    public MessageCallbackCoroutine(String str, V3.b_2 function2, L3.d_2 continuation) {
        super(2, continuation);
        this.onResult = function2;
        this.message = str;
    }

    @Override
    public final L3.d_2 create(Object obj, L3.d_2 continuation) {
        V3.b_2 function2 = this.onResult;
        String str = this.message;
        return new MessageCallbackCoroutine(str, function2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A new instance is created for each invocation, and the return is always Unit regardless
        // of the callback's result.
        MessageCallbackCoroutine p = (MessageCallbackCoroutine) create((n5.t_2) obj, (L3.d_2) obj2);
        H3.p_2 unit = H3.p_2.a;
        p.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        M3.a_2 coroutineSingletons = M3.a_2.COROUTINE_SUSPENDED;
        r2.d_2.D(obj);
        this.onResult.invoke(this.message);
        return H3.p_2.a;
    }
}
