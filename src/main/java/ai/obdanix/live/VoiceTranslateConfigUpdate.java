/*
 * Holds up to four optional runtime flags as Boolean values, where null marks a flag that is not
 * set. The three-argument constructor delegates with the clone flag null. isEmpty reports whether
 * every flag is null, and toString prints all four values, nulls included.
 */
package ai.obdanix.live;

/**
 * Immutable: the fields are final and set only in the four-argument constructor.
 */
public final class VoiceTranslateConfigUpdate {

    private final Boolean translateEnabled;
    private final Boolean ttsEnabled;
    private final Boolean llmCorrectionEnabled;
    private final Boolean ttsCloneEnabled;

    public VoiceTranslateConfigUpdate(
            Boolean translateEnabled,
            Boolean ttsEnabled,
            Boolean llmCorrectionEnabled) {
        // The TTS clone flag is left unset.
        this(translateEnabled, ttsEnabled, llmCorrectionEnabled, null);
    }

    public VoiceTranslateConfigUpdate(
            Boolean translateEnabled,
            Boolean ttsEnabled,
            Boolean llmCorrectionEnabled,
            Boolean ttsCloneEnabled) {
        this.translateEnabled = translateEnabled;
        this.ttsEnabled = ttsEnabled;
        this.llmCorrectionEnabled = llmCorrectionEnabled;
        this.ttsCloneEnabled = ttsCloneEnabled;
    }

    public Boolean getLlmCorrectionEnabled() {
        return llmCorrectionEnabled;
    }

    public Boolean getTranslateEnabled() {
        return translateEnabled;
    }

    public Boolean getTtsCloneEnabled() {
        return ttsCloneEnabled;
    }

    public Boolean getTtsEnabled() {
        return ttsEnabled;
    }

    /**
     * True only when all four flags are null: an update that sets only ttsEnabled to false is not
     * empty, because false counts as set.
     */
    public boolean isEmpty() {
        return translateEnabled == null
                && ttsEnabled == null
                && llmCorrectionEnabled == null
                && ttsCloneEnabled == null;
    }

    @Override
    public String toString() {
        // Unset flags print as "null", so an update that sets only ttsEnabled to true shows
        // ttsEnabled=true with the other three shown as null.
        return "VoiceTranslateConfigUpdate{"
                + "translateEnabled=" + translateEnabled
                + ", ttsEnabled=" + ttsEnabled
                + ", llmCorrectionEnabled=" + llmCorrectionEnabled
                + ", ttsCloneEnabled=" + ttsCloneEnabled
                + '}';
    }
}
