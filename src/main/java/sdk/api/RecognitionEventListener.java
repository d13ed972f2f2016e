/*
 * Listener for recognition results and errors, with optional ready and completion-state hooks that
 * do nothing by default.
 */
package sdk.api;

import ai.obdanix.protocol.CompletionState;
import ai.obdanix.protocol.TranscriptionResult2;

public interface RecognitionEventListener {
    void onResult(TranscriptionResult2 result);
    void onFinalResult(TranscriptionResult2 result);
    void onError(Throwable throwable);

    default void onReady() {
        // 默认无需处理就绪事件
    }

    default void onState(CompletionState state) {
        // 默认忽略状态变更
    }
}
