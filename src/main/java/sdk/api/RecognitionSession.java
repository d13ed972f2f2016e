/*
 * Drives one recognition run: prepare, writeRange or start opens the RecognitionApi stream on
 * first use, its callbacks go to the event listener, and cancel, a final result or an error closes
 * the session. Once the session is closed, writes and start are skipped.
 */
package sdk.api;

import ai.obdanix.protocol.CompletionState;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import ai.obdanix.protocol.TranscriptionResult2;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens the underlying AudioStream lazily on first use. One flag gates every closing state, so
 * only the first of CANCELLED, COMPLETED or ERROR reaches the listener.
 */
public final class RecognitionSession {
    private final RecognitionApi api;
    private final SpeechRecognitionConfig config;
    private final RecognitionEventListener listener;
    /**
     * Set only after openStream succeeds; it lets ensureStream skip the lock.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set by every ending, not only cancel; the first compareAndSet decides which state is
     * reported.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Stored before started is set, so a reader that sees started also sees the stream.
     */
    private AudioStream stream;

    public RecognitionSession(RecognitionApi api, SpeechRecognitionConfig config, RecognitionEventListener listener) {
        this.api = Objects.requireNonNull(api, "recognitionApi cannot be null");
        this.config = Objects.requireNonNull(config, "recognitionConfig cannot be null");
        this.listener = Objects.requireNonNull(listener, "listener cannot be null");
    }

    // 供识别回调访问会话内部状态的静态入口
    public static RecognitionEventListener getListener(RecognitionSession session) {
        return session.listener;
    }

    public static void reportError(RecognitionSession session, Throwable throwable) {
        session.handleError(throwable);
    }

    public static void reportState(RecognitionSession session, CompletionState state) {
        session.notifyState(state);
    }

    public void prepare() {
        ensureStream();
    }

    public void write(byte[] chunk) {
        if (chunk == null) {
            throw new IllegalArgumentException("audioData cannot be null");
        }
        writeRange(chunk, 0, chunk.length);
    }

    public void writeRange(byte[] chunk, int offset, int length) {
        if (chunk == null) {
            throw new IllegalArgumentException("audioData cannot be null");
        }
        // Empty or negative lengths return before the offset check and never open the stream.
        if (length <= 0) {
            return;
        }
        // Example: a 10-byte array with offset 8 and length 3 gives 11 > 10 and is rejected.
        if (offset < 0 || offset > chunk.length || offset + length > chunk.length) {
            throw new IllegalArgumentException("invalid offset/length for audioData");
        }
        AudioStream current = ensureStream();
        // current is null when the session already closed or opening failed; any such error has
        // already gone to the listener.
        if (current != null && !cancelled.get()) {
            current.write(chunk, offset, length);
        }
    }

    /**
     * Ends input by calling finish, opening the stream first if needed, so the recognizer can send
     * its final result.
     */
    public void start() {
        AudioStream current = ensureStream();
        if (current != null && !cancelled.get()) {
            current.finish();
        }
    }

    /**
     * Reads the stream and sets the flag under the same lock that ensureStream opens under, so a
     * concurrent open is either seen here and cancelled or skipped.
     */
    public void cancel() {
        AudioStream current;
        synchronized (this) {
            current = stream;
            // If a final result or error already closed the session, the stream is not cancelled
            // and no CANCELLED is sent.
            if (!cancelled.compareAndSet(false, true)) {
                return;
            }
        }
        if (current != null) {
            current.cancel();
        }
        listener.onState(CompletionState.CANCELLED);
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * Also true after COMPLETED or ERROR, since notifyState sets the same flag.
     */
    public boolean isCancelled() {
        return cancelled.get();
    }

    // 首次调用时延迟打开识别流（双重检查加锁）
    private AudioStream ensureStream() {
        if (started.get()) {
            return stream;
        }
        synchronized (this) {
            if (!started.get()) {
                if (cancelled.get()) {
                    return null;
                }
                try {
                    // If openStream throws, handleError sets the closed flag, so later calls
                    // return null at the check above instead of retrying.
                    stream = api.openStream(config, createCallback());
                    started.set(true);
                    listener.onReady();
                    return stream;
                } catch (Throwable error) {
                    handleError(error);
                    return null;
                }
            }
            return stream;
        }
    }

    // 将识别结果与错误转发给会话监听器
    private RecognitionCallback createCallback() {
        return new RecognitionCallback() {
            @Override
            public void onResult(TranscriptionResult2 result) {
                getListener(RecognitionSession.this).onResult(result);
            }

            @Override
            public void onFinalResult(TranscriptionResult2 result) {
                getListener(RecognitionSession.this).onFinalResult(result);
                // COMPLETED follows only after the final result has been delivered.
                reportState(RecognitionSession.this, CompletionState.COMPLETED);
            }

            @Override
            public void onError(Throwable error) {
                reportError(RecognitionSession.this, error);
            }
        };
    }

    /**
     * onError reaches the listener even on a closed session; the finally still tries ERROR if the
     * listener throws.
     */
    private void handleError(Throwable error) {
        try {
            listener.onError(error);
        } finally {
            notifyState(CompletionState.ERROR);
        }
    }

    /**
     * Example: a final result sends COMPLETED and sets the flag; a later error still gets onError,
     * but its ERROR is dropped here.
     */
    private void notifyState(CompletionState state) {
        if (cancelled.compareAndSet(false, true)) {
            listener.onState(state);
        }
    }
}
