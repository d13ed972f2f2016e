package app.glass;

import java.util.Map;

/** 容量状态上报器：封装剩余/所需容量与是否充足。 */
public final class SizeStatusReporter implements Runnable {
    public final w3.j_2 callback;
    public final long leftSize;
    public final long needSize;
    public final boolean enough;

    public SizeStatusReporter(w3.j_2 callback, long leftSize, long needSize, boolean enough) {
        this.callback = callback; this.leftSize = leftSize; this.needSize = needSize; this.enough = enough;
    }

    @Override
    public void run() {
        // Values are reported as given. enough is not recomputed from leftSize and needSize here.
        Map<String, Object> payload = I3.A_2.L(
                new H3.h_2("leftSize", leftSize),
                new H3.h_2("needSize", needSize),
                new H3.h_2("enough", enough)
        );
        callback.a(payload);
    }
}
