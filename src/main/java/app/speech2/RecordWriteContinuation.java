/*
 * Continuation for UploadRepository.uploadFile. savedParam, savedLocal and savedName are slots for
 * that method's state across suspensions. On resume, the value goes to result, label's sign bit is
 * set and uploadFile is called again with two nulls.
 */
package app.speech2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecordWriteContinuation extends ContinuationImpl {
    public Object savedParam;
    public Object savedLocal;
    public String savedName;
    public Object result;
    public int label;
    public final UploadRepository repository;

    public RecordWriteContinuation(UploadRepository uploadRepository, ContinuationImpl completion) {
        super(completion);
        this.repository = uploadRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.repository.uploadFile(null, null, this);
    }
}
