package app.speech2;

/**
 * Delivers text to onResult from inside a coroutine. text is passed as is, so a null or empty
 * value reaches the callback unchanged.
 */
public final class TextCallbackCoroutine extends N3.i_2 implements V3.c_2 {
    public final V3.b_2 onResult;
    public final String text;

    public TextCallbackCoroutine(String str, V3.b_2 function2, L3.d_2 continuation) {
        super(2, continuation);
        this.onResult = function2;
        this.text = str;
    }

    @Override
    public final L3.d_2 create(Object obj, L3.d_2 continuation) {
        V3.b_2 function2 = this.onResult;
        String str = this.text;
        return new TextCallbackCoroutine(str, function2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invocation builds a fresh copy with the same text and callback. It returns Unit
        // whatever the callback returns.
        TextCallbackCoroutine p = (TextCallbackCoroutine) create((n5.t_2) obj, (L3.d_2) obj2);
        H3.p_2 unit = H3.p_2.a;
        p.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        M3.a_2 coroutineSingletons = M3.a_2.COROUTINE_SUSPENDED;
        r2.d_2.D(obj);
        this.onResult.invoke(this.text);
        return H3.p_2.a;
    }
}
