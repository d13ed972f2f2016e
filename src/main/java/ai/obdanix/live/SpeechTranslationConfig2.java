/*
 * Holds an immutable speech translation job: a private copy of the audio to translate, a speech
 * recognition config, languages, a synthesis audio spec, volume, speed and optional voice
 * settings. Every factory method ends in createWithMode, which builds one PCM 16-bit audio spec,
 * stores the trimmed mode, or speech_translation_synthesis when blank, in a new recognition
 * config, and calls the seven-argument constructor. That constructor leaves voice name and style
 * null and the detection mode auto, so the chosen mode lives only in the recognition config.
 * Volume comes before speed in every parameter list here.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import java.util.Arrays;
import java.util.Objects;

/**
 * Audio-only speech translation config (ASR -> translation -> TTS).
 * <p>
 * Holds a copy of the audio payload to translate.
 */
public final class SpeechTranslationConfig2 {

    /**
     * Recognition mode used by create and createDefault, and whenever createWithMode gets a null
     * or blank mode.
     */
    public static final String MODE_SPEECH_TRANSLATION_SYNTHESIS = "speech_translation_synthesis";
    public static final String MODE_AUTO = "auto";

    private final byte[] audioData;
    private final SpeechRecognitionConfig recognitionConfig;
    private final LanguageCode sourceLanguage;
    private final LanguageCode targetLanguage;
    private final AudioSpec synthesisFormat;
    private final float volume;
    private final float speed;
    private final String voiceName;
    private final String detectionMode;
    private final String voiceStyle;

    /**
     * Delegates with no voice name or style and the detection mode set to auto.
     */
    public SpeechTranslationConfig2(byte[] audioData,
                                    SpeechRecognitionConfig recognitionConfig,
                                    LanguageCode sourceLanguage,
                                    LanguageCode targetLanguage,
                                    AudioSpec synthesisFormat,
                                    float volume,
                                    float speed) {
        this(audioData, recognitionConfig, sourceLanguage, targetLanguage, synthesisFormat, volume, speed, null, MODE_AUTO, null);
    }

    public SpeechTranslationConfig2(byte[] audioData,
                                    SpeechRecognitionConfig recognitionConfig,
                                    LanguageCode sourceLanguage,
                                    LanguageCode targetLanguage,
                                    AudioSpec synthesisFormat,
                                    float volume,
                                    float speed,
                                    String voiceName,
                                    String detectionMode,
                                    String voiceStyle) {
        // Checked before any other argument, so with both empty audio and a null recognition
        // config the audio error is the one thrown.
        if (audioData == null || audioData.length == 0) {
            throw new IllegalArgumentException("audioData cannot be null or empty");
        }
        // Copied so that later changes to the caller's array do not alter this config.
        this.audioData = Arrays.copyOf(audioData, audioData.length);
        this.recognitionConfig = Objects.requireNonNull(recognitionConfig, "recognitionConfig cannot be null");
        // Unlike the required arguments, the source language may be null and is stored as given,
        // with no fallback.
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = Objects.requireNonNull(targetLanguage, "targetLanguage cannot be null");
        this.synthesisFormat = Objects.requireNonNull(synthesisFormat, "synthesisAudioFormat cannot be null");
        // Volume and speed are stored without range checks.
        this.volume = volume;
        this.speed = speed;
        this.voiceName = normalizeOrNull(voiceName);
        // Null or blank becomes auto; other values are trimmed, so " x " becomes "x".
        this.detectionMode = normalizeOrAuto(detectionMode);
        this.voiceStyle = normalizeOrNull(voiceStyle);
    }

    /**
     * Maps null or whitespace-only names and styles to null and trims the rest.
     */
    private static String normalizeOrNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Used only for the mode placed in the recognition config built by createWithMode.
     */
    private static String normalizeOrSpeechMode(String value) {
        return value == null || value.isBlank() ? MODE_SPEECH_TRANSLATION_SYNTHESIS : value.trim();
    }

    private static String normalizeOrAuto(String value) {
        return value == null || value.isBlank() ? MODE_AUTO : value.trim();
    }

    public static SpeechTranslationConfig2 create(byte[] audioData,
                                                 LanguageCode sourceLanguage,
                                                 LanguageCode targetLanguage,
                                                 int sampleRateHz,
                                                 float volume,
                                                 float speed) {
        return createWithMode(audioData, sourceLanguage, targetLanguage, sampleRateHz, volume, speed, MODE_SPEECH_TRANSLATION_SYNTHESIS);
    }

    public static SpeechTranslationConfig2 createWithMode(byte[] audioData,
                                                         LanguageCode sourceLanguage,
                                                         LanguageCode targetLanguage,
                                                         int sampleRateHz,
                                                         float volume,
                                                         float speed,
                                                         String mode) {
        // The same spec instance serves as the recognition config's audio spec and as the
        // synthesis format.
        AudioSpec synthesisFormat = new AudioSpec(sampleRateHz, 1, AudioFormat2.PCM_16BIT);
        // A padded mode is trimmed; null or blank gives the speech_translation_synthesis constant.
        SpeechRecognitionConfig recognitionConfig = new SpeechRecognitionConfig(
                sourceLanguage,
                synthesisFormat,
                true,
                false,
                normalizeOrSpeechMode(mode)
        );
        // The audio is validated and copied by the constructor, so null or empty audio throws only
        // here, after the spec and recognition config have been built.
        return new SpeechTranslationConfig2(
                audioData,
                recognitionConfig,
                sourceLanguage,
                targetLanguage,
                synthesisFormat,
                volume,
                speed
        );
    }

    /**
     * Same result as create: both reach createWithMode with the speech translation synthesis mode.
     */
    public static SpeechTranslationConfig2 createDefault(byte[] audioData,
                                                        LanguageCode sourceLanguage,
                                                        LanguageCode targetLanguage,
                                                        int sampleRateHz,
                                                        float volume,
                                                        float speed) {
        return createWithOptions(
                audioData,
                sourceLanguage,
                targetLanguage,
                sampleRateHz,
                volume,
                speed,
                MODE_SPEECH_TRANSLATION_SYNTHESIS
        );
    }

    /**
     * Forwards every argument to createWithMode unchanged.
     */
    public static SpeechTranslationConfig2 createWithOptions(byte[] audioData,
                                                             LanguageCode sourceLanguage,
                                                             LanguageCode targetLanguage,
                                                             int sampleRateHz,
                                                             float volume,
                                                             float speed,
                                                             String mode) {
        return createWithMode(audioData, sourceLanguage, targetLanguage, sampleRateHz, volume, speed, mode);
    }

    /**
     * Returns a new copy on each call, so callers cannot change the stored audio.
     */
    public byte[] getAudioData() {
        return Arrays.copyOf(audioData, audioData.length);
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

    public float getSpeed() {
        return speed;
    }

    public float getVolume() {
        return volume;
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
