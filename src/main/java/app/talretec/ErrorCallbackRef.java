/*
 * Adapts a two-argument function call into SessionCallbacks.notifyError on the bound receiver. The
 * first argument is unboxed to an int code and the second is passed as the message, which must be
 * non-null or the call throws before notifying.
 */
package app.talretec;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorCallbackRef extends FunctionReferenceImpl implements Function2 {
    public ErrorCallbackRef(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object p1, Object p0) {
        int p0Int = ((Number) p1).intValue();
        String p1Str = (String) p0;
        Intrinsics.checkNotNullParameter(p1Str, "p1");
        ((SessionCallbacks) this.receiver).notifyError(p0Int, p1Str);
        return Unit.INSTANCE;
    }
}
