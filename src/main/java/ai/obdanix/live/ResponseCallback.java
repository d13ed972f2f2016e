/*
 * Receives either the HttpResponse or the error of a remote call.
 */
package ai.obdanix.live;

public interface ResponseCallback {

    void onResponse(HttpResponse response);

    void onError(Throwable error);
}
