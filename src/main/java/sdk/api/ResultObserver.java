/*
 * Callback pair for DocumentResult responses or an error.
 */
package sdk.api;

import ai.obdanix.protocol.DocumentResult;

public interface ResultObserver {
    void onResponse(DocumentResult response);
    void onError(Throwable throwable);
}
