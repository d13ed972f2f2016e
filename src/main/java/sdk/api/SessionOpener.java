/*
 * Starts a DocumentTranslation request, reporting to a ResultObserver.
 */
package sdk.api;

import ai.obdanix.protocol.DocumentTranslation;

public interface SessionOpener {
    void open(DocumentTranslation request, ResultObserver observer);
}
