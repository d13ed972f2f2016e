/*
 * Immutable pair of meeting content and its summary; both must contain non-whitespace text and
 * both are stored exactly as passed.
 */
package ai.obdanix.live;

public final class MeetingSummary2 {
  private final String meetingContent;
  private final String summary;

  public MeetingSummary2(String meetingContent, String summary) {
    // The content is checked first, so when both values are blank the content error is the one
    // thrown.
    if (isBlank(meetingContent)) {
      throw new IllegalArgumentException("meetingContent cannot be null or blank");
    }
    if (isBlank(summary)) {
      throw new IllegalArgumentException("summary cannot be null or blank");
    }
    this.meetingContent = meetingContent;
    this.summary = summary;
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

  public String getMeetingContent() {
    return meetingContent;
  }

  public String getSummary() {
    return summary;
  }
}
