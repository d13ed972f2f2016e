/*
 * Holds the settings for an AI session as an immutable value: language, voice, and whether
 * incoming audio is played automatically. Equality, hashing and the string form all go field by
 * field.
 */
package app.talretec;

import kotlin.jvm.internal.Intrinsics;

public final class AiSessionConfig {
    public final boolean autoPlayAudio;
    public final String language;
    public final String voice;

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
        if (!Intrinsics.areEqual(this.language, aiSessionConfig.language) || !Intrinsics.areEqual(this.voice, aiSessionConfig.voice) || this.autoPlayAudio != aiSessionConfig.autoPlayAudio) {
            return false;
        }
        return true;
    }

    /**
     * Hash is (language*31 + voice)*31 plus the boolean hash, so "a","b",true gives
     * (97*31+98)*31+1231 = 97486. Both strings are dereferenced here, so hashing needs them
     * non-null even though equals accepts nulls.
     */
    public final int hashCode() {
        return Boolean.hashCode(this.autoPlayAudio) + (this.language.hashCode() * 31 + this.voice.hashCode()) * 31;
    }

    public final String toString() {
        return "PrilaZaAiSessionConfig(language=" + this.language + ", voice=" + this.voice + ", autoPlayAudio=" + this.autoPlayAudio + ")";
    }
}
