/*
 * Continuation for UploadRepository.refreshStsOverseas. On resume it keeps the value in result,
 * flags label with its sign bit so the call is seen as a resumption, and re-enters that method.
 */
package app.speech2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecordFlushContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final UploadRepository repository;

    public RecordFlushContinuation(UploadRepository uploadRepository, ContinuationImpl completion) {
        super(completion);
        this.repository = uploadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.repository.refreshStsOverseas(this);
    }
}
