/*
 * Holds the suspended state of SimultaneousInterpreter.sendImagePrompt: the callback, the last
 * result and the step label it resumes from.
 */
package app.speech2;

public final class InterpreterContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public kotlin.jvm.functions.Function1 onResult;
    public Object result;
    public int label;
    public final SimultaneousInterpreter owner;

    public InterpreterContinuation(SimultaneousInterpreter simultaneousInterpreter, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = simultaneousInterpreter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resumption, so sendImagePrompt continues from the stored state
        // instead of reading the null arguments.
        this.label |= Integer.MIN_VALUE;
        return ((SimultaneousInterpreter) this.owner).sendImagePrompt(null, null, null, this);
    }
}
