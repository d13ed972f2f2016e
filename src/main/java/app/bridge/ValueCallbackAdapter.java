/*
 * Adapts a WebView ValueCallback to a Kotlin function. Kind 0 treats the received value as a
 * Boolean and any other kind treats it as a String. Both wrap the value in a success result before
 * invoking the function, so no failure is ever reported from this path.
 */
package app.bridge;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

public final class ValueCallbackAdapter implements ValueCallback {
    public final Function1 callback;

    public final int kind;

    public ValueCallbackAdapter(int i, Function1 function1) {
        this.kind = i;
        this.callback = function1;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        switch (this.kind) {
            case 0:
                Function1 function1 = this.callback;
                Boolean bool = (Boolean) obj;
                function1.invoke(KotlinResults.success(bool));
                return;
            default:
                Function1 function12 = this.callback;
                function12.invoke(KotlinResults.success((String) obj));
                return;
        }
    }
}
