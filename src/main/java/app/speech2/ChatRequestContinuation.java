/*
 * Holds the suspended state of EisTask.sendChat between suspension and resumption: the request,
 * callback, a spilled value and the step label live in these fields.
 */
package app.speech2;

import com.daltenix.eyeEar.data.ChatBodyRequest;

public final class ChatRequestContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object spilledObject;
    public ChatBodyRequest request;
    public kotlin.jvm.functions.Function1 onResult;
    public Object result2;
    public int label;
    public final EisTask owner;

    public ChatRequestContinuation(EisTask eisTask, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = eisTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result2 = obj;
        // The sign bit marks a resumption, so sendChat continues from the stored label and fields
        // instead of reading the null arguments.
        this.label |= Integer.MIN_VALUE;
        return ((EisTask) this.owner).sendChat(null, null, this);
    }
}
