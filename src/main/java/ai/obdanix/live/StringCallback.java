/*
 * Callback that delivers either a string result or an error; both methods are abstract.
 */
package ai.obdanix.live;

public interface StringCallback {

  void onError(Throwable error);

  void onSuccess(String content);
}
