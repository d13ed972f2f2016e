package app.network;

import okhttp3.RequestBody;

/** The request being built from a service call's arguments. */
public final class RequestBuilder {
    public RequestBody body;
}
