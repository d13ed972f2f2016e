package app.network;

import java.io.IOException;

import io.BufferedDataSource;
import io.RealBufferedDataSource;
import io.Sources;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * Wraps a response body so a read failure from its source is kept in readFailure.
 */
public final class ReadTrackingBody extends ResponseBody {
    public final ResponseBody delegate;
    public final RealBufferedDataSource bufferedSource;
    public IOException readFailure;

    public ReadTrackingBody(ResponseBody delegate) {
        super();
        this.delegate = delegate;
        // Built once; source() returns this same buffered source every time.
        this.bufferedSource = Sources.buffer(new ForwardingBody(this, delegate.source()));
    }

    @Override
    public void close() {
        // Closes the delegate directly, not the buffered source.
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
    public BufferedDataSource source() {
        return this.bufferedSource;
    }
}
