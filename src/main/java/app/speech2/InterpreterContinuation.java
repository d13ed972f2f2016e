package app.speech2;

public final class InterpreterContinuation extends N3.c_2 {
    public V3.b_2 onResult;
    public Object result;
    public int label;
    public final SimultaneousInterpreter owner;

    public InterpreterContinuation(SimultaneousInterpreter simultaneousInterpreter, N3.c_2 continuation) {
        super(continuation);
        this.owner = simultaneousInterpreter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets label's sign bit on each resume and leaves its lower bits as they were.
        this.label |= Integer.MIN_VALUE;
        // sendImagePrompt is re-entered with null arguments, so resumed state comes from these
        // fields.
        return ((SimultaneousInterpreter) this.owner).sendImagePrompt(null, null, null, this);
    }
}
