/*
 * Callback pair for TranscriptionResult responses or an error.
 */
package sdk.api;

import ai.obdanix.protocol.TranscriptionResult;

public interface ResponseObserver {
    void onResponse(TranscriptionResult response);
    void onError(Throwable throwable);
}
