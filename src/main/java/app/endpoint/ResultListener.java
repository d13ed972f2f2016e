package app.endpoint;

/**
 * Receives the initialized ObtuneSdk, or the error when none could be produced.
 */
public interface ResultListener {
    void onResult(ObtuneSdk result);
    void onError(Throwable error);
}
