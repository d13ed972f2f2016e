/*
 * Resume point for UploadRepository.uploadImage. The resume value goes into result, label gets its
 * sign bit set as the resumption flag, and uploadImage is re-entered with a null argument and this
 * continuation.
 */
package app.speech2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecordInitContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final UploadRepository repository;

    public RecordInitContinuation(UploadRepository uploadRepository, ContinuationImpl completion) {
        super(completion);
        this.repository = uploadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.repository.uploadImage(null, this);
    }
}
