/*
 * Describes a text-to-speech request: required text, language and output format, numeric speed and
 * pitch, and optional voice settings and a task name. The constructors chain from fewest to most
 * arguments, each filling in the missing values, so all validation and normalization happens once,
 * in the eleven-argument constructor. Optional text fields are trimmed and blanks become null,
 * with three exceptions. Voice and task name fall back to defaults, and gender is kept only when
 * it is male or female.
 */
package ai.obdanix.protocol;

import java.util.Locale;

/**
 * Text-to-speech request.
 */
public final class SpeechSynthesisRequest {

    /**
     * Task name used when none is given or the given one is blank.
     */
    public static final String DEFAULT_TASK = "speech_synthesis";
    /**
     * Fallback for the voice field. The six-argument constructor passes it directly, and
     * normalization applies it to a blank voice.
     */
    public static final String DEFAULT_MODE = "auto";

    private final String text;
    private final LanguageCode languageCode;
    private final float speed;
    private final float pitch;
    private final AudioSpec outputFormat;
    private final String style;
    private final String voice;
    private final String emotion;
    private final String gender;
    private final String role;
    private final String taskName;

    public SpeechSynthesisRequest(final String text,
                                  final LanguageCode languageCode,
                                  final float speed,
                                  final float pitch,
                                  final AudioSpec outputFormat) {
        this(text, languageCode, speed, pitch, outputFormat, DEFAULT_TASK);
    }

    public SpeechSynthesisRequest(final String text,
                                  final LanguageCode languageCode,
                                  final float speed,
                                  final float pitch,
                                  final AudioSpec outputFormat,
                                  final String taskName) {
        // Fills style and emotion with null and voice with DEFAULT_MODE; the voice would get the
        // same value even if null were passed.
        this(text, languageCode, speed, pitch, outputFormat, null, DEFAULT_MODE, null, taskName);
    }

    public SpeechSynthesisRequest(final String text,
                                  final LanguageCode languageCode,
                                  final float speed,
                                  final float pitch,
                                  final AudioSpec outputFormat,
                                  final String style,
                                  final String voice,
                                  final String emotion,
                                  final String taskName) {
        // Passes null for gender, and the next constructor in turn passes null for role.
        this(text, languageCode, speed, pitch, outputFormat, style, voice, emotion, null, taskName);
    }

    public SpeechSynthesisRequest(final String text,
                                  final LanguageCode languageCode,
                                  final float speed,
                                  final float pitch,
                                  final AudioSpec outputFormat,
                                  final String style,
                                  final String voice,
                                  final String emotion,
                                  final String gender,
                                  final String taskName) {
        this(text, languageCode, speed, pitch, outputFormat, style, voice, emotion, gender, null, taskName);
    }

    public SpeechSynthesisRequest(final String text,
                                  final LanguageCode languageCode,
                                  final float speed,
                                  final float pitch,
                                  final AudioSpec outputFormat,
                                  final String style,
                                  final String voice,
                                  final String emotion,
                                  final String gender,
                                  final String role,
                                  final String taskName) {
        // Text must contain a non-whitespace character, but unlike the optional fields it is
        // stored untrimmed.
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text cannot be null or blank");
        }
        if (languageCode == null) {
            throw new IllegalArgumentException("languageCode cannot be null");
        }
        if (outputFormat == null) {
            throw new IllegalArgumentException("outputFormat cannot be null");
        }
        this.text = text;
        this.languageCode = languageCode;
        // Speed and pitch are stored without any range check, so zero or negative values are kept
        // as given.
        this.speed = speed;
        this.pitch = pitch;
        this.outputFormat = outputFormat;
        this.style = trimToNull(style);
        // Unlike the other optional strings, a missing voice becomes DEFAULT_MODE rather than
        // null, so getVoice never returns null.
        this.voice = trimOrDefaultMode(voice);
        this.emotion = trimToNull(emotion);
        this.gender = normalizeGender(gender);
        this.role = trimToNull(role);
        // getTaskName likewise never returns null, because a null or blank name becomes
        // DEFAULT_TASK.
        this.taskName = trimOrDefaultTask(taskName);
    }

    public String getText() {
        return text;
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public float getSpeed() {
        return speed;
    }

    public float getPitch() {
        return pitch;
    }

    public AudioSpec getOutputFormat() {
        return outputFormat;
    }

    public String getStyle() {
        return style;
    }

    public String getVoice() {
        return voice;
    }

    public String getEmotion() {
        return emotion;
    }

    public String getGender() {
        return gender;
    }

    public String getRole() {
        return role;
    }

    public String getTaskName() {
        return taskName;
    }

    private static String trimToNull(final String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    private static String trimOrDefaultTask(final String value) {
        return value == null || value.isBlank() ? DEFAULT_TASK : value.trim();
    }

    /**
     * Trims and lower-cases with Locale.ROOT, then keeps only the two accepted values. " Female "
     * becomes "female", while any other word, such as "f", becomes null without an error.
     */
    private static String normalizeGender(final String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        final String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("male".equals(normalized) || "female".equals(normalized)) {
            return normalized;
        }
        return null;
    }

    private static String trimOrDefaultMode(final String value) {
        return value == null || value.isBlank() ? DEFAULT_MODE : value.trim();
    }
}
