package app.talretec;

public final class AiSessionConfig {
    public final boolean autoPlayAudio;
    public final String language;
    public final String voice;

    /**
     * Argument order is language, voice, autoPlayAudio. SmartAbilityAdapter.onAudioData reads
     * autoPlayAudio to decide on local playback.
     */
    public AiSessionConfig(String str, String str2, boolean z) {
        this.language = str;
        this.voice = str2;
        this.autoPlayAudio = z;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AiSessionConfig)) {
            return false;
        }
        AiSessionConfig aiSessionConfig = (AiSessionConfig) other;
        if (!W3.j_2.a(this.language, aiSessionConfig.language) || !W3.j_2.a(this.voice, aiSessionConfig.voice) || this.autoPlayAudio != aiSessionConfig.autoPlayAudio) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // language.hashCode() is called directly, so a null language makes hashCode throw
        // NullPointerException.
        return Boolean.hashCode(this.autoPlayAudio) + A5.p_2.b(this.language.hashCode() * 31, 31, this.voice);
    }

    public final String toString() {
        return A5.p_2.m(A5.p_2.r("PrilaZaAiSessionConfig(language=", this.language, ", voice=", this.voice, ", autoPlayAudio="), this.autoPlayAudio, ")");
    }
}
