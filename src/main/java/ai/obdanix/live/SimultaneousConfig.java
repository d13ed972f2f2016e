/*
 * Holds an immutable simultaneous interpretation setup: a speech recognition config, source and
 * target languages, a synthesis audio spec, speed, volume and optional voice settings. Every
 * factory method ends in createWithMode, which builds one PCM 16-bit audio spec, puts the trimmed
 * mode, or the simultaneous interpretation mode when blank, into a new recognition config, and
 * calls the six-argument constructor. That constructor leaves voice name and style null and the
 * detection mode auto, so factory-made configs carry the chosen mode only inside the recognition
 * config, never in detectionMode.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import java.util.Objects;

/**
 * Audio-only simultaneous interpretation config (ASR -> translation -> TTS).
 */
public final class SimultaneousConfig {

    /**
     * Recognition mode used by create and createDefault, and whenever createWithMode gets a null
     * or blank mode.
     */
    public static final String MODE_SIMULTANEOUS_INTERPRETATION = "simultaneous_interpretation";
    /**
     * Fallback for the detection mode field when it is null or blank.
     */
    public static final String MODE_AUTO = "auto";

    private final SpeechRecognitionConfig recognitionConfig;
    private final LanguageCode sourceLanguage;
    private final LanguageCode targetLanguage;
    private final AudioSpec synthesisFormat;
    private final float speed;
    private final float volume;
    private final String voiceName;
    private final String detectionMode;
    private final String voiceStyle;

    /**
     * Leaves voice name and style unset and the detection mode at auto.
     */
    public SimultaneousConfig(SpeechRecognitionConfig recognitionConfig,
                              LanguageCode sourceLanguage,
                              LanguageCode targetLanguage,
                              AudioSpec synthesisFormat,
                              float speed,
                              float volume) {
        this(recognitionConfig, sourceLanguage, targetLanguage, synthesisFormat, speed, volume, null, MODE_AUTO, null);
    }

    public SimultaneousConfig(SpeechRecognitionConfig recognitionConfig,
                              LanguageCode sourceLanguage,
                              LanguageCode targetLanguage,
                              AudioSpec synthesisFormat,
                              float speed,
                              float volume,
                              String voiceName,
                              String detectionMode,
                              String voiceStyle) {
        // The recognition config is checked first because the next line reads its language when no
        // source language is given.
        this.recognitionConfig = Objects.requireNonNull(recognitionConfig, "recognitionConfig cannot be null");
        // A null source language falls back to the recognition config's language code, so
        // getSourceLanguage differs from the argument only when null was passed.
        this.sourceLanguage = sourceLanguage == null ? recognitionConfig.getLanguageCode() : sourceLanguage;
        this.targetLanguage = Objects.requireNonNull(targetLanguage, "targetLanguage cannot be null");
        this.synthesisFormat = Objects.requireNonNull(synthesisFormat, "synthesisAudioFormat cannot be null");
        // Speed and volume are stored without range checks.
        this.speed = speed;
        this.volume = volume;
        this.voiceName = normalizeOrNull(voiceName);
        // The detection mode is kept apart from the recognition config's mode; " padded " becomes
        // "padded" and a blank value becomes auto.
        this.detectionMode = normalizeOrAuto(detectionMode);
        this.voiceStyle = normalizeOrNull(voiceStyle);
    }

    private static String normalizeOrNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Used only for the mode put into the recognition config built by createWithMode.
     */
    private static String normalizeOrSimultaneousMode(String value) {
        return value == null || value.isBlank() ? MODE_SIMULTANEOUS_INTERPRETATION : value.trim();
    }

    private static String normalizeOrAuto(String value) {
        return value == null || value.isBlank() ? MODE_AUTO : value.trim();
    }

    public static SimultaneousConfig create(LanguageCode sourceLanguage,
                                            LanguageCode targetLanguage,
                                            int sampleRateHz,
                                            float speed,
                                            float volume) {
        return createWithMode(sourceLanguage, targetLanguage, sampleRateHz, speed, volume, MODE_SIMULTANEOUS_INTERPRETATION);
    }

    public static SimultaneousConfig createWithMode(LanguageCode sourceLanguage,
                                                    LanguageCode targetLanguage,
                                                    int sampleRateHz,
                                                    float speed,
                                                    float volume,
                                                    String mode) {
        // One spec instance serves as both the recognition config's audio spec and this config's
        // synthesis format.
        AudioSpec synthesisFormat = new AudioSpec(sampleRateHz, 1, AudioFormat2.PCM_16BIT);
        // A mode of " auto " is trimmed to "auto", while null or blank becomes
        // simultaneous_interpretation; the source language passed here may be null.
        SpeechRecognitionConfig recognitionConfig = new SpeechRecognitionConfig(
                sourceLanguage,
                synthesisFormat,
                true,
                false,
                normalizeOrSimultaneousMode(mode)
        );
        return new SimultaneousConfig(
                recognitionConfig,
                sourceLanguage,
                targetLanguage,
                synthesisFormat,
                speed,
                volume
        );
    }

    /**
     * Takes the same path as create: both reach createWithMode with the simultaneous
     * interpretation mode.
     */
    public static SimultaneousConfig createDefault(LanguageCode sourceLanguage,
                                                   LanguageCode targetLanguage,
                                                   int sampleRateHz,
                                                   float speed,
                                                   float volume) {
        return createWithOptions(
                sourceLanguage,
                targetLanguage,
                sampleRateHz,
                speed,
                volume,
                MODE_SIMULTANEOUS_INTERPRETATION
        );
    }

    /**
     * Passes every argument through to createWithMode unchanged.
     */
    public static SimultaneousConfig createWithOptions(LanguageCode sourceLanguage,
                                                       LanguageCode targetLanguage,
                                                       int sampleRateHz,
                                                       float speed,
                                                       float volume,
                                                       String mode) {
        return createWithMode(sourceLanguage, targetLanguage, sampleRateHz, speed, volume, mode);
    }

    public SpeechRecognitionConfig getRecognitionConfig() {
        return recognitionConfig;
    }

    public LanguageCode getSourceLanguage() {
        return sourceLanguage;
    }

    public AudioSpec getSynthesisFormat() {
        return synthesisFormat;
    }

    public float getVolume() {
        return volume;
    }

    public float getSpeed() {
        return speed;
    }

    public LanguageCode getTargetLanguage() {
        return targetLanguage;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public String getDetectionMode() {
        return detectionMode;
    }

    public String getVoiceStyle() {
        return voiceStyle;
    }
}
