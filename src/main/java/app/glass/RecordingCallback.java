/*
 * Adapts a MethodChannel result into a two-argument callback taking a success flag and error text.
 * Kind 0 is used for starting device recording and any other kind for stopping it. Each of
 * success, notImplemented and error invokes target once, with either true and null or false and a
 * message.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;


/** 录音结果回调适配：kind 为 0 时对应开始录音，其余对应结束录音。 */
public final class RecordingCallback implements MethodChannel.Result {
    public final Function2 target; public final int kind;

    public RecordingCallback(Function2 target, int kind) { this.target = target; this.kind = kind; }

    @Override
    public void success(Object result) {
        switch (kind) {
            case 0:
                ((Function2) target).invoke(Intrinsics.areEqual(result, (Object) Boolean.TRUE),
                        Intrinsics.areEqual(result, Boolean.TRUE) ? null : "Device recording could not start."); break;
            default:
                // Only a result equal to Boolean.TRUE counts as success. For example, null, false
                // or the string true all give false with the could-not-stop message.
                boolean success = Intrinsics.areEqual(result, (Object) Boolean.TRUE);
                String message = Intrinsics.areEqual(result, Boolean.TRUE) ? null : "Device recording could not stop.";
                target.invoke(success, message); break;
        }
    }

    @Override
    public void notImplemented() {
        switch (kind) {
            case 0:
                ((Function2) target).invoke(Boolean.FALSE, "Device recording is not supported."); break;
            default:
                target.invoke(Boolean.FALSE, "Device recording is not supported."); break;
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object details) {
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                // errorCode must be non-null or checkNotNullParameter throws. The message falls
                // back to errorCode when errorMessage is null, so code E1 with no message yields
                // E1.
                String message = errorMessage != null ? errorMessage : errorCode;
                ((Function2) target).invoke(Boolean.FALSE, message); break;
            default:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                String text = errorMessage != null ? errorMessage : errorCode;
                target.invoke(Boolean.FALSE, text); break;
        }
    }
}
