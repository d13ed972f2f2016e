/*
 * A response body that answers its content type, length and source straight from the body it
 * wraps. It also carries the listener queue and the completion callback for the code that reads
 * it.
 */
package progress;

import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/** A response body whose reading is watched: its listeners, and a callback for the end. */
public final class ProgressBody extends ResponseBody {
    public final ResponseBody delegate;
    public final CompletionCallback onComplete;
    public final ConcurrentLinkedQueue listeners;

    public ProgressBody(ResponseBody delegate, CompletionCallback onComplete, ConcurrentLinkedQueue listeners) {
        this.delegate = delegate;
        this.onComplete = onComplete;
        this.listeners = listeners;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Returns the delegate's source itself, unwrapped, so reads go straight through to the
        // delegate.
        return delegate.source();
    }
}
