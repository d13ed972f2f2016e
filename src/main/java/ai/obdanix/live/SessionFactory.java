/*
 * Opens a voice translation session for a config and its listener.
 */
package ai.obdanix.live;

public interface SessionFactory {
    VoiceTranslateSession open(VoiceTranslateConfig config, VoiceTranslateListener listener);
}
