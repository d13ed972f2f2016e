package progress;

/** Told once a body has been read to its end or has failed. */
public interface CompletionCallback {
    void invoke();
}
