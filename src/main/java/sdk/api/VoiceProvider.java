/*
 * Starts a Translation request, reporting to a VoiceListener.
 */
package sdk.api;

import ai.obdanix.protocol.Translation;

public interface VoiceProvider {
    void open(Translation request, VoiceListener observer);
}
