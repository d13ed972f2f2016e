/*
 * Starts a TranscriptionRequest, reporting to a ResponseObserver.
 */
package sdk.api;

import ai.obdanix.protocol.TranscriptionRequest;

public interface StreamOpener {
    void open(TranscriptionRequest request, ResponseObserver observer);
}
