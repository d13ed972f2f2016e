/*
 * Starts an ImageGeneration request, reporting to an EventObserver.
 */
package sdk.api;

import ai.obdanix.protocol.ImageGeneration;

public interface SessionStarter {
    void open(ImageGeneration request, EventObserver observer);
}
