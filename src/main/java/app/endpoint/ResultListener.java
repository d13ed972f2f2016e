package app.endpoint;

/**
 * Receives a ServiceResult, or the error when none could be produced.
 */
public interface ResultListener {
    void onResult(ServiceResult result);
    void onError(Throwable error);
}
