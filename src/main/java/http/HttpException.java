package http;

/**
 * Two forms: a transport failure with a cause, status -1 and no response, or a non-2xx response
 * with no cause.
 */
public final class HttpException extends RuntimeException {
    private final int statusCode;
    private final HttpResponse response;

    public HttpException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
        this.response = null;
    }

    public HttpException(String message, int statusCode, HttpResponse response) {
        super(message);
        this.statusCode = statusCode;
        this.response = response;
    }

    /**
     * Returns the HTTP response when this exception represents a non-2xx response.
     */
    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Returns the HTTP status code, or -1 when the failure happened before a response was received.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
