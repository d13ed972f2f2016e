/*
 * Immutable result pairing the requirement text with its chosen style, an image result and
 * optional metadata. The constructor rejects blank text and a null style or image result, while
 * metadata may be null.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.ImageEditRequest;
import ai.obdanix.protocol.TranscriptionResult2;

public final class DesignResult {
  private final String requirementText;
  private final Style style;
  private final ImageEditRequest imageResult;
  private final TranscriptionResult2 metadata;

  public DesignResult(String requirementText, Style style, ImageEditRequest imageResult, TranscriptionResult2 metadata) {
    if (isBlank(requirementText)) {
      throw new IllegalArgumentException("requirementText cannot be null or blank");
    }
    if (style == null) {
      throw new IllegalArgumentException("style cannot be null");
    }
    if (imageResult == null) {
      throw new IllegalArgumentException("imageResult cannot be null");
    }
    // The check only looks for non-whitespace, so the text is kept exactly as passed, including
    // any leading and trailing spaces.
    this.requirementText = requirementText;
    this.style = style;
    this.imageResult = imageResult;
    // This is the only field without a check, so getMetadata may return null.
    this.metadata = metadata;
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

  public ImageEditRequest getImageResult() {
    return imageResult;
  }

  public TranscriptionResult2 getMetadata() {
    return metadata;
  }

  public String getRequirementText() {
    return requirementText;
  }

  public Style getStyle() {
    return style;
  }
}
