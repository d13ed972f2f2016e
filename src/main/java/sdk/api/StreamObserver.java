/*
 * Receives chat chunks or an error; partial text updates are optional and ignored unless
 * overridden.
 */
package sdk.api;

import ai.obdanix.protocol.ChatChunk;
import ai.obdanix.protocol.TextContent;

public interface StreamObserver {
    default void onPartial(TextContent partial) {
        // 默认忽略增量输出
    }

    void onResponse(ChatChunk response);
    void onError(Throwable throwable);
}
