/*
 * Forwards chat-layer events to a RecognitionListener, optionally holding back topic-tagged events
 * between an open and a cancel. When buffering is enabled, onOpen clears the queue and starts
 * buffering, and dispatch then queues tasks under the lock instead of running them, except those
 * with topic "session" or "error". onCancel stops buffering, calls onEnd, and replays the queued
 * tasks in arrival order on its own thread. Events that skip dispatch, such as onComplete, onPause
 * or onError, reach the delegate immediately.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.ArrayList;

import app.intent.RecognitionListener;
import ai.obdanix.live.BotMessageEvent;
import ai.obdanix.live.ChatListener;
import ai.obdanix.live.ContextSettings;
import ai.obdanix.live.FunctionCallEvent;
import ai.obdanix.live.RecognitionIntent;
import ai.obdanix.live.ToolOutputEvent;
import ai.obdanix.live.TranscriptEvent;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;

/**
 * 意图识别回调桥接器
 * <p>将多模态聊天层的事件转发给 Provider 层的 {@link RecognitionListener}。
 * 开启缓冲时，{@link #onOpen()} 之后的事件会被暂存，在 {@link #onCancel()} 时依次派发；
 * 主题为 "session" 或 "error" 的事件不受缓冲影响。</p>
 */
public final class IntentCallbackBridge implements ChatListener {
    public final RecognitionListener delegate;
    public final TaggedLogger logger;
    public final boolean bufferingEnabled;
    /**
     * buffering and flushing change only under the lock; volatile lets onStreamEnd and onFrame
     * read them without it.
     */
    public volatile boolean buffering = false;
    public volatile boolean flushing = false;
    public final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    public final Object lock = new Object();

    /**
     * 构造回调桥接器
     * @param delegate Provider 层的回调监听器
     * @param logger 标记日志记录器
     * @param bufferingEnabled 是否开启事件缓冲
     */
    public IntentCallbackBridge(RecognitionListener delegate, TaggedLogger logger, boolean bufferingEnabled) {
        this.delegate = delegate;
        this.logger = logger;
        this.bufferingEnabled = bufferingEnabled;
    }

    @Override
    public void onConfigure(AudioChunk2 audio) {
        dispatch(() -> delegate.onAudioBuffer(audio), "tts_audio");
    }

    @Override
    public void onChunk(AudioSequence tts) {
        dispatch(() -> delegate.onSegment(tts), "tts_end");
    }

    @Override
    public void onComplete() {
        delegate.onSilence();
    }

    @Override
    public void onCancel() {
        // flushing stays true while onEnd runs, so events arriving in that window join the queue
        // behind the backlog instead of running ahead of it.
        if (bufferingEnabled) {
            synchronized (lock) {
                buffering = false;
                flushing = true;
            }
        }
        // onEnd reaches the delegate before any buffered event is replayed.
        delegate.onEnd();
        ArrayList<Runnable> tasks;
        synchronized (lock) {
            // The queue is copied and cleared under the lock and replayed outside it, so delegate
            // code runs without holding the lock.
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            flushing = false;
        }
        // Also runs when buffering is disabled, but dispatch never queues in that mode, so the
        // list is then empty.
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    public void onOpen() {
        if (bufferingEnabled) {
            synchronized (lock) {
                pendingTasks.clear();
                buffering = true;
                flushing = false;
            }
        }
        delegate.onListening();
    }

    @Override
    public void onRetry() {
        delegate.onCancel();
    }

    @Override
    public void onResume() {
        delegate.onResume();
    }

    @Override
    public void onPause() {
        delegate.onPause();
    }

    @Override
    public void onUsage(ContextSettings usage) {
        delegate.onAudioChunk(usage);
    }

    @Override
    public void onStreamStart(TranscriptEvent partial) {
        dispatch(() -> delegate.onFinalResult(partial), partial.getKind());
    }

    @Override
    public void onText(String text) {
        dispatch(() -> delegate.onText(text), "tts_interrupt");
    }

    @Override
    public void onStreamEnd(TranscriptEvent result) {
        // Final results are dropped, not queued, while buffering; after onCancel resets the flag
        // they pass straight through.
        if (bufferingEnabled && buffering) {
            return;
        }
        delegate.onResult(result);
    }

    @Override
    public void onError(Throwable error) {
        String causeDescription = IntentRecognizer.describeError(error);
        logger.error("intent_recognition callback error cause=" + causeDescription);
        delegate.onError(error);
    }

    @Override
    public void onMetadata(RecognitionIntent metadata) {
        String topic = metadata.getType();
        dispatch(() -> delegate.onIntent(metadata), topic);
    }

    @Override
    public void onToolCall(BotMessageEvent toolCall) {
        String kind = toolCall.getKind();
        dispatch(() -> delegate.onScore(toolCall), kind);
    }

    @Override
    public void onFrame(ToolOutputEvent functionResponse) {
        String prevTopic = functionResponse.getCallId();
        // Frames tagged asr_partial are discarded during buffering or flushing, while other frames
        // are queued by dispatch.
        if (bufferingEnabled && (buffering || flushing) && "asr_partial".equals(prevTopic)) {
            return;
        }
        String topic = functionResponse.getCallId();
        dispatch(() -> delegate.onRawEvent(functionResponse), topic);
    }

    @Override
    public void onWarning(FunctionCallEvent goAway) {
        String type = goAway.getType();
        dispatch(() -> delegate.onComplete(IntentRecognizer.parseIntent(goAway)), type);
    }

    public void dispatch(Runnable task, String topic) {
        // The session and error topics bypass the queue; a null topic is queued like any other.
        if (!bufferingEnabled || "session".equals(topic) || "error".equals(topic)) {
            task.run();
            return;
        }
        synchronized (lock) {
            // With buffering enabled but before onOpen or after onCancel, tasks run at once on the
            // caller's thread.
            if (buffering || flushing) {
                pendingTasks.add(task);
                return;
            }
        }
        task.run();
    }
}
