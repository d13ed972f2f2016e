/*
 * Adapts a single Function1 call to one of two actions chosen by variant. Variants 0 and 1 take a
 * PCM byte array and queue it for the controller's current voice-translate session on the
 * controller's single-thread executor. Any other variant passes a Throwable on to a wrapped
 * Function1. The receiver is a VoiceTranslateController on the PCM path and a Function1 on the
 * other path, so variant and receiver must be chosen together.
 */
package app.speech;


import ai.obdanix.live.VoiceTranslateSession;

// Bridges function references to the Function1 interface; the variant selects the target.
public final class VoiceTranslateCallbackAdapter extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    /**
     * Values 0 and 1 take the same PCM path; every other value forwards a Throwable.
     */
    public final int variant;

    /**
     * The receiver passed to FunctionReferenceImpl is the object that invoke later casts according
     * to variant.
     */
    public VoiceTranslateCallbackAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int variant) {
        super(arity, receiver, owner, name, signature, flags);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.variant) {
            case 0:
                {
                    byte[] pcmData = (byte[]) o;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pcmData, "p0");
                    VoiceTranslateController controller = (VoiceTranslateController) this.receiver;
                    VoiceTranslateSession session = controller.session;
                    // Without a session the data is dropped, but Unit is still returned. Session
                    // and id are read on the calling thread, so the task carries them as they were
                    // at dispatch, even if configure replaces them before the task runs.
                    if (session != null) {
                        long sessionId = controller.sessionId;
                        controller.executor.execute(new BluetoothConnectTask(controller, sessionId, session, pcmData));
                    }
                    return kotlin.Unit.INSTANCE;
                }
            case 1:
                {
                    byte[] pcmData = (byte[]) o;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pcmData, "p0");
                    VoiceTranslateController controller = (VoiceTranslateController) this.receiver;
                    VoiceTranslateSession session = controller.session;
                    if (session != null) {
                        long sessionId = controller.sessionId;
                        controller.executor.execute(new BluetoothConnectTask(controller, sessionId, session, pcmData));
                    }
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    // On this path the receiver must be a Function1, and its own result is
                    // discarded in favour of Unit.
                    Throwable e = (Throwable) o;
                    ((kotlin.jvm.functions.Function1) this.receiver).invoke(e);
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
