package app.assistant;

import ai.obdanix.protocol.PromptRequest;
import java.util.Objects;
import sdk.api.CallStarter;
import sdk.api.StreamHandle;
import sdk.api.StreamObserver;

/**
 * The assistant ObtuneSdk.createAssistant hands out: a conversation over the provider's LLM.
 */
public final class DialogApi {
    private final CallStarter llmApi;

    public DialogApi(CallStarter llmApi) {
        this.llmApi = Objects.requireNonNull(llmApi, "llmApi cannot be null");
    }

    /** Sends one prompt; the observer gets the streamed reply. */
    public StreamHandle ask(PromptRequest request, StreamObserver observer) {
        return llmApi.startCall(request, observer);
    }
}
