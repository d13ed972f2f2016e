/*
 * Completes a MethodChannel call with a map of leftSize, needSize and enough, built from the
 * values given at construction when run.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

/** 容量状态上报器：封装剩余/所需容量与是否充足。 */
public final class SizeStatusReporter implements Runnable {
    public final MethodChannel.Result callback;
    public final long leftSize;
    public final long needSize;
    public final boolean enough;

    public SizeStatusReporter(MethodChannel.Result callback, long leftSize, long needSize, boolean enough) {
        this.callback = callback; this.leftSize = leftSize; this.needSize = needSize; this.enough = enough;
    }

    @Override
    public void run() {
        // enough is passed through as given and is not recomputed from the two sizes. The longs
        // and the boolean are boxed as map values.
        Map<String, Object> payload = MapsKt.mapOf(
                new Pair("leftSize", leftSize),
                new Pair("needSize", needSize),
                new Pair("enough", enough)
        );
        callback.success(payload);
    }
}
