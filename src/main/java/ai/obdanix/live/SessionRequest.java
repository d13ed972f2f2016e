/*
 * Describes a session request as an immutable value made by a nested builder. The builder holds
 * raw participant bounds and strings; the private constructor clamps both bounds to at least one
 * and trims each string, mapping blank ones to null. A builder left unset yields bounds of 1 and
 * 10 and no strings.
 */
package ai.obdanix.live;

public final class SessionRequest {
    /**
     * Defaults copied into each new builder; the minimum default is also the floor applied when
     * building.
     */
    public static final int DEFAULT_MIN_PARTICIPANTS = 1;
    public static final int DEFAULT_MAX_PARTICIPANTS = 10;

    private final int minParticipants;
    private final int maxParticipants;
    private final String sourceLanguage;
    private final String targetLanguage;
    private final String voiceName;
    private final String domain;
    private final String voiceStyle;
    private final String modelName;

    private SessionRequest(Builder builder) {
        // The bounds are clamped independently: a minimum of 0 becomes 1 and a maximum of -5
        // becomes 1, while a minimum of 5 with a maximum of 2 is kept as given.
        this.minParticipants = Math.max( DEFAULT_MIN_PARTICIPANTS, Builder.getMinParticipants(builder));
        this.maxParticipants = Math.max( 1, Builder.getMaxParticipants(builder));
        // Each string goes through the same rule, so "  en " is stored as "en" and an empty or
        // whitespace-only string as null.
        this.sourceLanguage = normalizeOrNull( Builder.getSourceLanguage(builder));
        this.targetLanguage = normalizeOrNull( Builder.getTargetLanguage(builder));
        this.voiceName = normalizeOrNull( Builder.getVoiceName(builder));
        this.domain = normalizeOrNull( Builder.getDomain(builder));
        this.voiceStyle = normalizeOrNull( Builder.getVoiceStyle(builder));
        this.modelName = normalizeOrNull( Builder.getModelName(builder));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private static String normalizeOrNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    public String getModelName() {
        return modelName;
    }

    public String getDomain() {
        return domain;
    }


    public int getMinParticipants() {
        return minParticipants;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public String getVoiceStyle() {
        return voiceStyle;
    }

    public static final class Builder {
        /**
         * Start from the class defaults, so a builder used without withMinParticipants or
         * withMaxParticipants gives 1 and 10.
         */
        private int minParticipants = DEFAULT_MIN_PARTICIPANTS;
        private int maxParticipants = DEFAULT_MAX_PARTICIPANTS;
        private String sourceLanguage;
        private String targetLanguage;
        private String voiceName;
        private String domain;
        private String voiceStyle;
        private String modelName;

        /**
         * Equivalent to newBuilder; the builder stays mutable and reusable, and each build reads
         * its current values.
         */
        public Builder() {
        }

        /**
         * Static accessors return the raw values the builder holds, before any clamping or
         * trimming.
         */
        public static String getModelName(Builder builder) {
            return builder.modelName;
        }
        public static String getDomain(Builder builder) {
            return builder.domain;
        }
        public static int getMinParticipants(Builder builder) {
            return builder.minParticipants;
        }
        public static int getMaxParticipants(Builder builder) {
            return builder.maxParticipants;
        }
        public static String getSourceLanguage(Builder builder) {
            return builder.sourceLanguage;
        }
        public static String getTargetLanguage(Builder builder) {
            return builder.targetLanguage;
        }
        public static String getVoiceName(Builder builder) {
            return builder.voiceName;
        }
        public static String getVoiceStyle(Builder builder) {
            return builder.voiceStyle;
        }

        public SessionRequest build() {
            return new SessionRequest(this);
        }

        /**
         * Each with-method overwrites its field and returns this builder; values are only clamped
         * or normalized when build runs.
         */
        public Builder withModelName(String modelName){
            this.modelName = modelName;
            return this;
        }
        public Builder withDomain(String domain){
            this.domain = domain;
            return this;
        }
        public Builder withMinParticipants(int minParticipants) {
            this.minParticipants = minParticipants;
            return this;
        }

        public Builder withMaxParticipants(int maxParticipants) {
            this.maxParticipants = maxParticipants;
            return this;
        }

        public Builder withSourceLanguage(String sourceLanguage) {
            this.sourceLanguage = sourceLanguage;
            return this;
        }

        public Builder withTargetLanguage(String targetLanguage) {
            this.targetLanguage = targetLanguage;
            return this;
        }

        public Builder withVoiceName(String voiceName) {
            this.voiceName = voiceName;
            return this;
        }

        public Builder withVoiceStyle(String voiceStyle) {
            this.voiceStyle = voiceStyle;
            return this;
        }
    }
}
