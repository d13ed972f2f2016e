package app.glass;

import callbacks.ResultInvoker;

/** 录音结果回调适配：kind 为 0 时对应开始录音，其余对应结束录音。 */
public final class RecordingCallback implements x3.p_2 {
    public final V3.c_2 target; public final int kind;

    public RecordingCallback(V3.c_2 target, int kind) { this.target = target; this.kind = kind; }

    @Override
    public void a(Object result) {
        // Both success and the message come from comparing result with Boolean.TRUE. A message is
        // produced only when that comparison fails.
        switch (kind) {
            // Kind 0 requires target to be a ResultInvoker, or the cast throws.
            case 0:
                ((ResultInvoker) target).invoke(W3.j_2.a(result, (Object) Boolean.TRUE),
                        W3.j_2.a(result, Boolean.TRUE) ? null : "Device recording could not start."); break;
            default:
                boolean success = W3.j_2.a(result, (Object) Boolean.TRUE);
                String message = W3.j_2.a(result, Boolean.TRUE) ? null : "Device recording could not stop.";
                target.invoke(success, message); break;
        }
    }

    @Override
    public void b() {
        // An unsupported device is reported as failure, with the same message for both kinds.
        switch (kind) {
            case 0:
                ((ResultInvoker) target).invoke(Boolean.FALSE, "Device recording is not supported."); break;
            default:
                target.invoke(Boolean.FALSE, "Device recording is not supported."); break;
        }
    }

    @Override
    public void c(String errorCode, String errorMessage, Object details) {
        // When errorMessage is null, the error code itself becomes the message passed on.
        switch (kind) {
            case 0:
                W3.j_2.e(errorCode, "errorCode");
                String message = errorMessage != null ? errorMessage : errorCode;
                ((ResultInvoker) target).invoke(Boolean.FALSE, message); break;
            default:
                W3.j_2.e(errorCode, "errorCode");
                String text = errorMessage != null ? errorMessage : errorCode;
                target.invoke(Boolean.FALSE, text); break;
        }
    }
}
