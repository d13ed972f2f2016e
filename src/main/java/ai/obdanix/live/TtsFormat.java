/*
 * Value type for a TTS audio format. The constructor normalizes all four fields: the codec is
 * trimmed and lower-cased, and the numeric fields are raised to at least 1. Because equals and
 * hashCode compare only these normalized fields, differently spelled inputs can produce equal
 * formats.
 */
package ai.obdanix.live;

import java.util.Locale;
import java.util.Objects;

/**
 * TTS audio format; a missing or blank codec falls back to {@code "opus"}.
 */
public final class TtsFormat {
    private final String codec;
    private final int sampleRate;
    private final int channels;
    private final int frameMs;

    public TtsFormat(String codec, int sampleRate, int channels, int frameMs) {
        this.codec = codec == null || codec.isBlank()
            ? "opus"
            : codec.trim().toLowerCase(Locale.ROOT);
        // Zero or negative values become 1, so a sampleRate of 0 is stored as 1 and channels of -2
        // as 1.
        this.sampleRate = Math.max(1, sampleRate);
        this.channels = Math.max(1, channels);
        this.frameMs = Math.max(1, frameMs);
    }

    public int getChannels() {
        return channels;
    }

    public String getCodec() {
        return codec;
    }

    public int getFrameMs() {
        return frameMs;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TtsFormat)) {
            return false;
        }
        TtsFormat that = (TtsFormat) o;
        // This compares normalized values, so formats built with codec null and with codec " OPUS
        // " are equal.
        return sampleRate == that.sampleRate
                && channels == that.channels
                && frameMs == that.frameMs
                && Objects.equals(codec, that.codec);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, which keeps equal formats hashing alike.
        return Objects.hash(codec, sampleRate, channels, frameMs);
    }

    @Override
    public String toString() {
        return "VoiceTranslateTtsFormat{codec=" + codec + ", sampleRate=" + sampleRate
            + ", channels=" + channels + ", frameMs=" + frameMs + "}";
    }
}
