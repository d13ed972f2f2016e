/*
 * Receives conversation callbacks: event and plain-text hooks do nothing by default, while every
 * implementer must handle JSON messages and errors.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.TextContent;

public interface ConversationListener {

    default void onEvent(TextContent event) {}

    default void onTextMessage(String text) {}

    void onMessage(JsonInput message);

    void onError(Throwable error);

}
