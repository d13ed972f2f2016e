// Stands in for com.drake.net.exception.URLParseException of the Net request library (served only
// from a Git-hosting repository, not from Maven Central): the error for a URL that cannot be parsed.
package com.drake.net.exception;

public class URLParseException extends java.io.IOException {
    public URLParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
