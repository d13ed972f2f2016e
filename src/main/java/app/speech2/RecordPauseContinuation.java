/*
 * Continuation for UploadRepository.queryTranTask. Resuming saves the value in result, sets the
 * sign bit of label as the resumption flag, and calls queryTranTask again with a null argument and
 * itself.
 */
package app.speech2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecordPauseContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final UploadRepository repository;

    public RecordPauseContinuation(UploadRepository uploadRepository, ContinuationImpl completion) {
        super(completion);
        this.repository = uploadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.repository.queryTranTask(null, this);
    }
}
