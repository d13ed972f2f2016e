/*
 * Callback pair for SentenceTimings events or an error.
 */
package sdk.api;

import ai.obdanix.protocol.SentenceTimings;

public interface StateObserver {
    void onEvent(SentenceTimings response);
    void onError(Throwable throwable);
}
