/*
 * Response body that keeps only the media type and length of a body that has already been
 * converted, so those can still be reported while any attempt to read the bytes throws
 * IllegalStateException.
 */
package app.network;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class ConvertedBody extends ResponseBody {
    public final MediaType mediaType;
    public final long bodyLength;

    public ConvertedBody(MediaType mediaType, long j) {
        super();
        this.mediaType = mediaType;
        this.bodyLength = j;
    }

    @Override
    public long contentLength() {
        return this.bodyLength;
    }

    @Override
    public MediaType contentType() {
        return this.mediaType;
    }

    @Override
    public BufferedSource source() {
        throw new IllegalStateException("Cannot read raw response body of a converted body.");
    }
}
