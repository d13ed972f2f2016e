package app.dispatch;

import ai.obdanix.live.StringCallback;
import ai.obdanix.protocol.ChatChunk;
import ai.obdanix.protocol.PromptRequest;
import ai.obdanix.protocol.TextContent;
import app.bridge.MethodCallRouter;
import app.endpoint.ObtuneSdk;
import app.speech.ErrorReporter;
import app.speech.EventDispatcher;
import app.speech.VoiceTranslateController2;
import io.flutter.plugin.common.MethodChannel;
import sdk.api.StreamHandle;
import sdk.api.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Three roles, chosen by kind. Kind 5 is the LLM text-chat controller: it starts one streamed chat
 * at a time and sends its output as "llm" events. Kind 6 answers a customised-content request. The
 * shared instance (getInstance) hands raw device data to the command parser held in payload.
 */
public final class DispatchHandler implements StringCallback {
    private static DispatchHandler instance;

    public final int kind;
    /** Kind 5: the EventDispatcher; kind 6: the VoiceTranslateController2. */
    public final Object dispatcher;
    /** Kind 6: the Flutter result to answer. */
    public final MethodChannel.Result result;
    /** Kind 5: the running chat, or null. */
    public Object activeStreamHandle;
    /** Shared instance: the device command parser's queue router. */
    public MethodCallRouter payload;

    public DispatchHandler(int kind, Object dispatcher) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.result = null;
    }

    public DispatchHandler(VoiceTranslateController2 controller, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.dispatcher = controller;
        this.result = result;
    }

    public static synchronized DispatchHandler getInstance() {
        if (instance == null) {
            instance = new DispatchHandler(0, null);
        }
        return instance;
    }

    /**
     * The tag (channel and device) travels as the frame header and the data as its payload, so
     * frames of different devices stay apart in the parser's queues. Nothing is queued before a
     * parser is attached.
     */
    public void handleRawData(String tag, byte[] data) {
        MethodCallRouter router = payload;
        if (router != null) {
            router.enqueueData(tag.getBytes(StandardCharsets.UTF_8), data);
        }
    }

    /**
     * Stops a running chat first, so at most one stream is active. Arguments: prompt (required),
     * context, streaming (default true).
     */
    public void startChat(ObtuneSdk sdk, Map args) {
        Object promptValue = args.get("prompt");
        String prompt = promptValue instanceof String ? ((String) promptValue).trim() : "";
        if (prompt.isEmpty()) {
            throw new IllegalArgumentException("prompt 不能为空");
        }
        Object contextValue = args.get("context");
        Object streamingValue = args.get("streaming");
        boolean streaming = !(streamingValue instanceof Boolean) || (Boolean) streamingValue;
        StreamHandle previous = (StreamHandle) activeStreamHandle;
        if (previous != null) {
            previous.stop();
        }
        EventDispatcher events = (EventDispatcher) dispatcher;
        PromptRequest request = new PromptRequest(prompt, contextValue instanceof String ? (String) contextValue : null, streaming);
        activeStreamHandle = sdk.chat(request, new StreamObserver() {
            @Override
            public void onPartial(TextContent partial) {
                Map<String, Object> data = new HashMap<>();
                data.put("text", partial.getText());
                events.postEvent(data, "llm", "partial");
            }

            @Override
            public void onResponse(ChatChunk response) {
                Map<String, Object> data = new HashMap<>();
                data.put("content", response.getContent());
                data.put("reasoning", response.getReasoning());
                data.put("isFinal", response.isFinal());
                events.postEvent(data, "llm", "response");
            }

            @Override
            public void onError(Throwable throwable) {
                Map<String, Object> data = new HashMap<>();
                data.put("message", String.valueOf(throwable.getMessage()));
                events.postEvent(data, "llm", "error");
            }
        });
        events.postEvent(new HashMap<>(), "llm", "started");
    }

    /** Kind 6: called on a background thread; the reply goes to the main thread. */
    @Override
    public void onSuccess(String content) {
        ((VoiceTranslateController2) dispatcher).handler.post(() -> result.success(content));
    }

    @Override
    public void onError(Throwable error) {
        ((VoiceTranslateController2) dispatcher).handler.post(new ErrorReporter(result, error, 1));
    }
}
