/*
 * Microphone read loop for a speech session, run as a coroutine over a shared
 * SpeechSessionManager. It reads up to 1024 bytes at a time from microRecordStream, prefixes each
 * chunk with a 16-bit sequence number, and passes the frame to sendOrEnqueue. When the config flag
 * is on, the raw buffer also goes to LogWriteCoroutine on the IO dispatcher. When debugEnabled is
 * set, bytes collect in speechBuffer and are cut into bufferSize frames for processAudioFrame. The
 * loop stops on idle, a negative read or speechStarted turning false.
 */
package app.speech2;

import arrays.ByteArrayUtils;
import checks.Intrinsics;
import config.CloseableKt;
import continuation.SuspendLambda;
import core.ChunkSequence;
import core.Unit;
import coroutine.Continuation;
import dispatch.CoroutineDispatcher;
import dispatch.CoroutineDispatchers;
import functions.Function22;
import globals.AppGlobals;
import intrinsics.CoroutineSingletons;
import jobs.CoroutineBuilders;
import jobs.CoroutineScope;
import jobs.Dispatchers;
import jobs.Job;
import scopes.ContextScope;
import storage.AppDirs;
import util.HttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public final class RecordLoopCoroutine extends SuspendLambda implements Function22 {
    public final SpeechSessionManager recorder;

    public RecordLoopCoroutine(SpeechSessionManager speechSessionManager, Continuation continuation) {
        super(2, continuation);
        this.recorder = speechSessionManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RecordLoopCoroutine(this.recorder, continuation);
    }

    /**
     * create builds a fresh instance bound to the same manager, then runs its body directly; Unit
     * is returned whatever the body yields.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        RecordLoopCoroutine coroutine = (RecordLoopCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            HttpClientFactory.throwOnFailure(obj);
            SpeechSessionManager speechSessionManager = this.recorder;
            int frameSize = speechSessionManager.bufferSize;
            ByteArrayOutputStream byteArrayOutputStream = speechSessionManager.speechBuffer;
            // A null chunkSequence marks a fresh session. The speech buffer is emptied, the audio
            // stream started, and a timestamped .pcm path under app_logs stored in pendingEventId.
            if (speechSessionManager.chunkSequence == null) {
                byteArrayOutputStream.reset();
                speechSessionManager.startAudioStream();
                speechSessionManager.pendingEventId = AppDirs.baseDir() + "/app_logs/output_" + System.currentTimeMillis() + ".pcm";
            }
            byte[] buffer = new byte[1024];
            int readSize;
            do {
                // When idle is set, the loop exits without reading, after cancelling sendJob if
                // one exists; the endSpeech steps below still run.
                if (speechSessionManager.idle) {
                    Job sendJob = speechSessionManager.sendJob;
                    if (sendJob != null) {
                        sendJob.cancel(null);
                    }
                    break;
                }
                // The value -2 survives if read throws or the stream is null, and because it is
                // negative it ends the loop. A read of 0 just moves on to the next pass.
                readSize = -2;
                try {
                    InputStream recordStream = speechSessionManager.microRecordStream;
                    Intrinsics.checkNotNull(recordStream);
                    readSize = recordStream.read(buffer);
                } catch (Exception e) {
                }
                HttpClientFactory.log(3, "readSize= " + readSize, null);
                if (readSize > 0) {
                    ChunkSequence current = speechSessionManager.chunkSequence;
                    int sequence = current != null ? current.value : 0;
                    // Two-byte big-endian sequence number followed by the PCM chunk
                    byte[] frame = Arrays.copyOf(new byte[]{(byte) ((sequence & 65535) >> 8), (byte) sequence}, readSize + 2);
                    // Arrays.copyOf pads the two header bytes with zeros up to readSize + 2, and
                    // the chunk fills from index 2. For example, sequence 300 gives header bytes 1
                    // and 44.
                    System.arraycopy(buffer, 0, frame, 2, readSize);
                    Intrinsics.checkNotNull(frame);
                    ChunkSequence previous = speechSessionManager.chunkSequence;
                    // The counter advances after the header is built, so the first frame carries
                    // 0. The (short) cast wraps the counter from 32767 to -32768.
                    speechSessionManager.chunkSequence = new ChunkSequence((short) ((previous != null ? previous.value : (short) 0) + 1));
                    speechSessionManager.sendOrEnqueue(SingletonPair.first, frame);
                    Object context = AppGlobals.context;
                    if (CloseableKt.getConfig().enabled) {
                        ContextScope scope = speechSessionManager.scope;
                        CoroutineDispatcher defaultDispatcher = Dispatchers.Default;
                        CoroutineBuilders.launch(scope, CoroutineDispatchers.IO, new LogWriteCoroutine(speechSessionManager, buffer, null), 2);
                    }
                    if (speechSessionManager.debugEnabled) {
                        byteArrayOutputStream.write(buffer, 0, readSize);
                        // Each pass takes the first frameSize bytes as one frame and keeps the
                        // rest. With frameSize 640 and 1000 bytes buffered, one frame goes out and
                        // 360 bytes wait for the next read.
                        while (byteArrayOutputStream.size() >= frameSize) {
                            byte[] bufferedBytes = byteArrayOutputStream.toByteArray();
                            Intrinsics.checkNotNullExpressionValue(bufferedBytes, "vadBuffer.toByteArray()");
                            byte[] vadFrame = Arrays.copyOf(bufferedBytes, frameSize);
                            Intrinsics.checkNotNullExpressionValue(vadFrame, "copyOf(...)");
                            byte[] allBytes = byteArrayOutputStream.toByteArray();
                            Intrinsics.checkNotNullExpressionValue(allBytes, "vadBuffer.toByteArray()");
                            byte[] remaining = ByteArrayUtils.copyOfRange(frameSize, byteArrayOutputStream.size(), allBytes);
                            byteArrayOutputStream.reset();
                            byteArrayOutputStream.write(remaining);
                            ChunkSequence sequenceNow = speechSessionManager.chunkSequence;
                            Intrinsics.checkNotNull(sequenceNow);
                            // processAudioFrame gets the already incremented counter, one more
                            // than the header of the frame just sent.
                            speechSessionManager.processAudioFrame(vadFrame, sequenceNow);
                        }
                    }
                }
            } while (readSize >= 0 && speechSessionManager.speechStarted);
            // Reached on every normal exit, including the idle break: endSpeechJob is cancelled
            // before endSpeech runs.
            Job endSpeechJob = speechSessionManager.endSpeechJob;
            if (endSpeechJob != null) {
                endSpeechJob.cancel(null);
            }
            speechSessionManager.endSpeech();
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Any throwable leaves through here unchanged, so endSpeech runs only when the loop
            // ends normally.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
