/*
 * Callback with two abstract methods, one for an ApiResponse and one for an error, so it cannot be
 * written as a lambda.
 */
package ai.obdanix.live;

public interface ResponseCallback2 {

  void onError(Throwable error);

  void onResponse(ApiResponse response);
}
