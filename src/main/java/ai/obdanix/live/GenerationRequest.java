/*
 * Immutable image-generation request built from either text or audio through four static
 * factories; the two short ones default to PNG output and one image. Each factory checks its own
 * input and then calls the private constructor, which applies the shared rules: text or audio
 * present, a recognition config with audio, non-null style and format, and a positive image count.
 * Audio bytes are copied on the way in and on the way out, so neither the caller's array nor a
 * returned array can alter the stored one.
 */
package ai.obdanix.live;

import java.util.Arrays;
import java.util.Objects;

import ai.obdanix.protocol.ImageFormat;
import ai.obdanix.protocol.SpeechRecognitionConfig;

public final class GenerationRequest {
  private final String text;
  private final byte[] audioData;
  private final SpeechRecognitionConfig recognitionConfig;
  private final Style style;
  private final ImageFormat outputFormat;
  private final int imageCount;

  private GenerationRequest(String text, byte[] audioData,
                            SpeechRecognitionConfig recognitionConfig,
                            Style style, ImageFormat outputFormat, int imageCount) {
    // Text counts as missing when it is null or whitespace-only, and then non-empty audio is
    // required, so null text with an empty array throws.
    if (isBlank(text)) {
      if (audioData == null || audioData.length == 0) {
        throw new IllegalArgumentException("requirementText or audioData must be provided");
      }
    }
    // A recognition config is needed only when audio is present; text requests pass null.
    if (audioData != null && audioData.length > 0 && recognitionConfig == null) {
      throw new IllegalArgumentException("recognitionConfig cannot be null for speech input");
    }
    if (style == null) {
      throw new IllegalArgumentException("style cannot be null");
    }
    if (outputFormat == null) {
      throw new IllegalArgumentException("outputFormat cannot be null");
    }
    if (imageCount <= 0) {
      throw new IllegalArgumentException("imageCount must be greater than 0");
    }

    this.text = text;
    // Copying here means later edits to the caller's array do not change this request.
    this.audioData = audioData == null ? null : Arrays.copyOf(audioData, audioData.length);
    this.recognitionConfig = recognitionConfig;
    this.style = style;
    this.outputFormat = outputFormat;
    this.imageCount = imageCount;
  }

  public static GenerationRequest fromAudio(byte[] audioData, SpeechRecognitionConfig config, Style style) {
    return fromAudioWithOptions(audioData, config, style, ImageFormat.PNG, 1);
  }

  public static GenerationRequest fromAudioWithOptions(byte[] audioData, SpeechRecognitionConfig config, Style style, ImageFormat outputFormat, int imageCount) {
    // Rejected before the constructor, so audio on this path is never empty.
    if (audioData == null || audioData.length == 0) {
      throw new IllegalArgumentException("audioData cannot be null or empty");
    }
    // A null config or style throws NullPointerException here, before the constructor's
    // IllegalArgumentException checks run. A null outputFormat or an imageCount of 0 still fails
    // in the constructor.
    Objects.requireNonNull(config, "recognitionConfig cannot be null");
    Objects.requireNonNull(style, "style cannot be null");
    return new GenerationRequest(null, audioData, config, style, outputFormat, imageCount);
  }

  public static GenerationRequest fromText(String text, Style style) {
    return fromTextWithOptions(text, style, ImageFormat.PNG, 1);
  }

  public static GenerationRequest fromTextWithOptions(String text, Style style, ImageFormat outputFormat, int imageCount) {
    if (isBlank(text)) {
      throw new IllegalArgumentException("requirementText cannot be null or blank");
    }
    Objects.requireNonNull(style, "style cannot be null");
    // Audio and its config are both null, so a request from this path reports hasAudioData as
    // false.
    return new GenerationRequest(text, null, null, style, outputFormat, imageCount);
  }

  // Blank means null or made only of Character.isWhitespace code points.
  private static boolean isBlank(String value) {
    if (value == null) {
      return true;
    }
    int i = 0;
    while (i < value.length()) {
      int codePoint = value.codePointAt(i);
      if (!Character.isWhitespace(codePoint)) {
        return false;
      }
      i += Character.charCount(codePoint);
    }
    return true;
  }

  public byte[] getAudioData() {
    // Returns a fresh copy on each call, so changing the result does not affect the request.
    return audioData == null ? null : Arrays.copyOf(audioData, audioData.length);
  }

  public int getImageCount() {
    return imageCount;
  }

  public ImageFormat getOutputFormat() {
    return outputFormat;
  }

  public SpeechRecognitionConfig getRecognitionConfig() {
    return recognitionConfig;
  }

  public String getText() {
    return text;
  }

  public Style getStyle() {
    return style;
  }

  public boolean hasAudioData() {
    return audioData != null && audioData.length > 0;
  }
}
