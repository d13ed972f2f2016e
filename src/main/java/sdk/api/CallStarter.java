/*
 * Starts a call, reporting to an observer and returning a stoppable handle.
 */
package sdk.api;

import ai.obdanix.protocol.PromptRequest;

public interface CallStarter {
    StreamHandle startCall(PromptRequest request, StreamObserver observer);
}
