/*
 * Wraps an okio Source so that reads and closes on a response body can be observed, with kind
 * picking the behaviour. ReadTrackingBody builds a kind-0 instance through the two-argument
 * constructor, so a failed read is left in its readFailure field. Kind 1 ties the end of the
 * stream to a ProgressBody's completion callback, and kind 2 ties closing to the cached response's
 * snapshot. Every read error leaves through sneakyThrow, so checked IOExceptions escape read
 * without being declared.
 */
package app.network;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.bridge.LibraryAccess;
import okhttp3.ResponseBody;
import okhttp3.internal.cache.DiskLruCache;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Source;
import progress.CompletionCallback;
import progress.ProgressBody;

/**
 * Source wrapper whose read and close depend on kind: 0 records read failures on a
 * ReadTrackingBody, 1 reports completion to a ProgressBody, 2 also closes the snapshot of okhttp's
 * cache response body (a class okhttp keeps to itself).
 */
public final class ForwardingBody extends ForwardingSource {
    /**
     * Any value other than 0, 1 or 2 behaves like a plain forwarding source in both read and
     * close.
     */
    public final int kind;
    /**
     * Cast to ReadTrackingBody or ProgressBody by read and passed to the library lookup by close,
     * so its runtime type must match kind.
     */
    public final ResponseBody body;

    public ForwardingBody(Source source, ResponseBody body, int kind) {
        super(source);
        this.kind = kind;
        this.body = body;
    }

    public ForwardingBody(ReadTrackingBody readTrackingBody, BufferedSource source) {
        super(source);
        this.kind = 0;
        this.body = readTrackingBody;
    }

    @Override
    public void close() throws IOException {
        switch (this.kind) {
            case 0:
            default:
                super.close();
                return;
            case 2:
                ((DiskLruCache.Snapshot) LibraryAccess.libraryCall(this.body, "getSnapshot")).close();
                super.close();
                return;
        }
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            switch (this.kind) {
                case 0:
                    try {
                        // lets the IOException catch compile when super.read declares no checked exception
                        if (false) {
                            throw (IOException) null;
                        }
                        return super.read(sink, byteCount);
                    } catch (IOException e) {
                        ReadTrackingBody trackingBody = (ReadTrackingBody)this.body;
                        // Recorded before rethrowing so the owning body keeps the failure even if
                        // a caller swallows the exception.
                        trackingBody.readFailure = e;
                        throw e;
                    }
                case 1:
                    ProgressBody progressBody = (ProgressBody)this.body;
                    CompletionCallback onComplete = progressBody.onComplete;
                    ConcurrentLinkedQueue listeners = progressBody.listeners;

                    try {
                        long read = super.read(sink, byteCount);
                        if (listeners != null && !listeners.isEmpty()) {
                            SystemClock.elapsedRealtime();
                            Iterator iterator = listeners.iterator();
                            if (iterator.hasNext()) {
                                // any queued entry fails the type check
                                if (iterator.next() == null) {
                                    throw null;
                                }
                                throw new ClassCastException();
                            }
                        }

                        // -1 means the source is exhausted, so the callback fires when the stream
                        // ends and not after reads that return bytes.
                        if (read == -1L && onComplete != null) {
                            onComplete.invoke();
                        }

                        return read;
                    } catch (Exception e) {
                        // The callback also runs on failure, so a progress listener hears the end
                        // of the transfer whether it succeeded or not.
                        if (onComplete != null) {
                            onComplete.invoke();
                        }

                        throw e;
                    }
            }

            return super.read(sink, byteCount);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
