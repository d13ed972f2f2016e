/*
 * Callback pair for an operation that ends either with a success flag or with an error.
 */
package app.endpoint;

public interface CompletionListener {
  void onFinished(boolean success);

  void onError(Throwable error);
}
