package request;

/** How a request's body is built; DEFAULT sends the body it was given. */
public enum RequestBodyKind {
    DEFAULT
}
