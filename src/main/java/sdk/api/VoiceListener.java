/*
 * Callback pair for TranslationResult responses or an error.
 */
package sdk.api;

import ai.obdanix.protocol.TranslationResult;

public interface VoiceListener {
    void onVoices(TranslationResult response);
    void onError(Throwable throwable);
}
