package callbacks;

import ai.obdanix.live.MeetingRequest;
import ai.obdanix.live.MeetingSummary2;
import ai.obdanix.live.StreamListener;
import ai.obdanix.protocol.ChatChunk;
import ai.obdanix.protocol.TextContent;
import app.minutes.MeetingSummarizer;
import java.util.concurrent.atomic.AtomicBoolean;
import sdk.api.StreamObserver;

/**
 * The LLM stream observer of a meeting summary (MeetingSummarizer passes kind 5). Each chunk's
 * content is appended to the buffer and handed to the listener; the final chunk completes the
 * summary with the whole buffer; the first error is reported once through MeetingSummarizer.
 */
public final class StreamCallbackAdapter implements StreamObserver {
    public final MeetingSummarizer summarizer;
    public final AtomicBoolean errorReported;
    public final StreamListener listener;
    public final StringBuilder buffer;
    public final MeetingRequest request;
    public final int kind;

    public StreamCallbackAdapter(MeetingSummarizer summarizer, AtomicBoolean errorReported, StreamListener listener,
                                 StringBuilder buffer, MeetingRequest request, int kind) {
        this.summarizer = summarizer;
        this.errorReported = errorReported;
        this.listener = listener;
        this.buffer = buffer;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void onPartial(TextContent partial) {
        listener.onProgress(partial);
    }

    @Override
    public void onResponse(ChatChunk response) {
        String content = response.getContent();
        if (content != null && !content.isEmpty()) {
            buffer.append(content);
            listener.onText(content);
        }
        if (response.isFinal()) {
            listener.onSummary(new MeetingSummary2(request.getContent(), buffer.toString()));
        }
    }

    @Override
    public void onError(Throwable throwable) {
        MeetingSummarizer.reportError(summarizer, errorReported, listener, throwable);
    }
}
