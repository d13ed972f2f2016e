package ai.obdanix.protocol;

/**
 * Voice configuration used during speech synthesis.
 */
public final class VoiceConfig {
    private final String instructions;
    private final String voice;
    private final String gender;
    private final String model;

    /**
     * Every field goes through trimOrNull, so blank values, including a blanked-out default model
     * or gender, end up null.
     */
    private VoiceConfig(VoiceConfigBuilder builder) {
        this.model = trimOrNull(builder.model);
        this.voice = trimOrNull(builder.voice);
        this.instructions = trimOrNull(builder.instructions);
        this.gender = trimOrNull(builder.gender);
    }

    /**
     * Creates a builder with a default model and gender.
     */
    public static VoiceConfigBuilder newBuilder() {
        return new VoiceConfigBuilder();
    }

    /**
     * Example: " v1 " becomes "v1"; "" or "   " becomes null.
     */
    private static String trimOrNull(final String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        return value.trim();
    }

    /**
     * Speech model, when set.
     */
    public String getModel() {
        return model;
    }

    /**
     * Voice identifier, when set.
     */
    public String getVoice() {
        return voice;
    }

    /**
     * Speaking instructions, when set.
     */
    public String getInstructions() {
        return instructions;
    }

    /**
     * Preferred speaker gender or voice family.
     */
    public String getGender() {
        return gender;
    }

    /**
     * Builder for {@link VoiceConfig}.
     */
    public static final class VoiceConfigBuilder {
        /**
         * Defaults apply unless a setter overrides them; setting null or blank clears the value to
         * null in the built object.
         */
        private String model = "cosyvoice-v3-flash";
        private String voice;
        private String instructions;
        private String gender = "male";

        /**
         * Sets the TTS model.
         */
        public VoiceConfigBuilder setModel(final String model) {
            this.model = model;
            return this;
        }

        /**
         * Sets the voice id.
         */
        public VoiceConfigBuilder setVoice(final String voice) {
            this.voice = voice;
            return this;
        }

        /**
         * Sets optional speaking instructions.
         */
        public VoiceConfigBuilder setInstructions(final String instructions) {
            this.instructions = instructions;
            return this;
        }

        /**
         * Sets the preferred voice family.
         */
        public VoiceConfigBuilder setGender(final String gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Builds the immutable voice configuration object.
         */
        public VoiceConfig build() {
            // Each build reads the builder's current values, so one builder can produce several
            // configs.
            return new VoiceConfig(this);
        }
    }
}
