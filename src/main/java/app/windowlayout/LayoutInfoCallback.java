/*
 * Kotlin function reference used as a one-argument callback. Each extensions WindowLayoutInfo it
 * receives is checked for null and passed to dispatchLayout on the LayoutInfoDispatcher held as
 * its receiver, and Unit is returned.
 */
package app.windowlayout;

import kotlin.Unit;

import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

import androidx.window.extensions.layout.WindowLayoutInfo;

/*
 * Function reference that forwards each WindowLayoutInfo to the
 *  LayoutInfoDispatcher it was created for.
 */
public final class LayoutInfoCallback extends FunctionReference implements Function1 {
    @Override
    public final Object invoke(Object value) {
        WindowLayoutInfo p0 = (WindowLayoutInfo) value;
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((LayoutInfoDispatcher) this.receiver).dispatchLayout(p0);
        return Unit.INSTANCE;
    }

    /**
     * Arguments go unchanged to FunctionReference; the receiver must be a LayoutInfoDispatcher, or
     * invoke fails its cast.
     */
    public LayoutInfoCallback(int i, Object obj, Class cls, String str, String str2, int i2) {
        super(i, obj, cls, str, str2, i2);
    }
}
