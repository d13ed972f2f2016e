/*
 * Response body that reads its delegate through a kind-0 ForwardingBody, so an IOException hit
 * while reading is kept in readFailure, while close, length and type go straight to the delegate.
 */
package app.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

public final class ReadTrackingBody extends ResponseBody {
    public final ResponseBody delegate;
    public final BufferedSource bufferedSource;
    public IOException readFailure;

    public ReadTrackingBody(ResponseBody delegate) {
        super();
        this.delegate = delegate;
        // Built once in the constructor, so every call to source returns the same buffer and bytes
        // already buffered are not lost between calls.
        this.bufferedSource = Okio.buffer(new ForwardingBody(this, delegate.source()));
    }

    @Override
    public void close() {
        this.delegate.close();
    }

    @Override
    public long contentLength() {
        return this.delegate.contentLength();
    }

    @Override
    public MediaType contentType() {
        return this.delegate.contentType();
    }

    @Override
    public BufferedSource source() {
        return this.bufferedSource;
    }
}
