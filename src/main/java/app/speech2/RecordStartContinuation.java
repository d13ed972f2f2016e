/*
 * Resumes UploadRepository.registerAccount. It stores the resume value in result, sets label's
 * sign bit to mark a resumption, and calls the method again with itself. savedRepository is a slot
 * for that method's state.
 */
package app.speech2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecordStartContinuation extends ContinuationImpl {
    public UploadRepository savedRepository;
    public Object result;
    public int label;
    public final UploadRepository repository;

    public RecordStartContinuation(UploadRepository uploadRepository, ContinuationImpl completion) {
        super(completion);
        this.repository = uploadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.repository.registerAccount(null, this);
    }
}
