/*
 * Listener for streamed meeting summaries; the text and progress callbacks default to doing
 * nothing, while the summary and error callbacks must be implemented.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.TextContent;

public interface StreamListener {

  default void onText(String text) {
  }

  default void onProgress(TextContent text) {
  }

  void onSummary(MeetingSummary2 summary);

  void onError(Throwable error);
}
