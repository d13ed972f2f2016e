/*
 * Runs one of many small jobs, chosen by an integer type, against a single untyped target object.
 * Most cases only cast the target and forward to one of its methods. Several hold their own logic:
 * a reference-cleanup pass that reposts itself, process lifecycle pause and stop events, a speaker
 * decode-and-write loop, an action list drain, cross-thread player message delivery, flush
 * counting, a serial executor step, activity recreation across API levels, and a countdown. Cases
 * 0 and 19 schedule further runs themselves, case 0 by reposting this instance and case 19 by
 * submitting a new one.
 */
package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

import com.jieli.bluetooth.bean.data.SendDataInfo;
import com.jieli.bluetooth.impl.rcsp.task.CreateFileTask;
import com.jieli.bluetooth.tool.DataHandler;
import com.jieli.bluetooth_connect.data.HistoryRecordDbHelper;
import com.jieli.jl_rcsp.task.TransferTask;
import com.jieli.jl_rcsp.task.UriTransferTask;
import com.jieli.lib.gif.GifConverter;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.AsrStreamSession;

import java.lang.reflect.Method;
import java.util.Collections;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.PlayerMessage;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run; values 0 to 23 have explicit cases, and any other value reaches
     * the default branch, which casts the target to NoOpTask.
     */
    public final int type;
    public final Object target;

    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Fixes the type at 13 so that run delivers the given player message.
     */
    public DispatchRunnable(Object internals, PlayerMessage message) {
        this.type = 13;
        this.target = message;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                InstanceManager referenceCleaner = (InstanceManager) this.target;
                // Once the finalization listener has stopped, this returns without reposting,
                // which ends the periodic cleanup.
                if (referenceCleaner.hasFinalizationListenerStopped) {
                    return;
                }
                // Empties every reference the garbage collector has enqueued; poll does not block
                // and returns null when the queue is empty.
                while (true) {
                    IdentityWeakRef identityWeakRef = (IdentityWeakRef) referenceCleaner.referenceQueue.poll();
                    if (identityWeakRef == null) {
                        break;
                    }
                    HashMap referenceIds = referenceCleaner.identifiers;
                    kotlin.jvm.internal.TypeIntrinsics.asMutableMap(referenceIds);
                    // The map is keyed by IdentityWeakRef, so removal still works for a cleared
                    // reference: it keeps its construction-time hash and equals only itself, so
                    // the enqueued object matches its own key.
                    Long identifier = (Long) referenceIds.remove(identityWeakRef);
                    if (identifier != null) {
                        referenceCleaner.weakInstances.remove(identifier);
                        referenceCleaner.strongInstances.remove(identifier);
                        gallery.saver.PigeonApi listenerHolder = referenceCleaner.finalizationListener;
                        long longValue = identifier;
                        gallery.saver.PigeonApi alarmEvent = listenerHolder;
                        RemovalCallback removalCallback = new RemovalCallback(longValue);
                        MessageCodec codec = alarmEvent.getCodec();
                        BinaryMessenger messenger = (BinaryMessenger) alarmEvent.messenger;
                        // Asks the Dart side to drop its strong reference to this identifier; the
                        // reply goes to a VoidApiHandler holding a RemovalCallback for the same
                        // id.
                        new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference", codec).send(Collections.singletonList(identifier), new VoidApiHandler(1, removalCallback));
                    }
                }
                long cleanupInterval = referenceCleaner.cleanupInterval;
                // Reposting this same runnable after cleanupInterval milliseconds makes the pass
                // periodic; for an interval of 3000 the queue is drained about every three
                // seconds.
                referenceCleaner.handler.postDelayed(this, cleanupInterval);
                return;
            case 1:
                GifConverter.a((GifConverter.ResultCallback) this.target);
                return;
            case 2:
                ProcessLifecycleOwner processOwner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry registry = processOwner.registry;
                // ON_PAUSE is sent only when no activity is resumed, and pauseSent records it so
                // that the stop check below can follow.
                if (processOwner.resumedCounter == 0) {
                    processOwner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP needs both zero started activities and a pause already sent, which keeps
                // pause ahead of stop.
                if (processOwner.startedCounter == 0 && processOwner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    processOwner.stopSent = true;
                    return;
                }
                return;
            case 3:
                ((deferred.DeferredAction) this.target).perform();
                return;
            case 4:
                speaker.SpeakerPlayback speakerPlayback = (speaker.SpeakerPlayback) this.target;
                kotlin.jvm.functions.Function1 errorCallback = speakerPlayback.onError;
                AtomicBoolean running = speakerPlayback.running;
                AudioTrack audioTrack = speakerPlayback.audioTrack;
                audioformat.StreamFormat format = speakerPlayback.format;
                // samples per channel for 120 ms of audio
                int frameSize = (format.sampleRate * 120) / 1000;
                int channelCount = format.channelCount;
                // For 48000 Hz stereo, frameSize is 48000 × 120 / 1000 = 5760 frames, so the
                // buffer holds 11520 shorts.
                short[] pcm = new short[frameSize * channelCount];
                long framesWritten = 0;
                boolean reachedEnd = false;
                boolean drained = false;
                try {
                    while (running.get()) {
                        // take blocks until a packet arrives; an interrupt while waiting exits
                        // through the InterruptedException handler.
                        byte[] packet = (byte[]) speakerPlayback.packets.take();
                        // End of stream is signalled by this exact sentinel array, compared by
                        // reference rather than by content.
                        if (packet == speaker.SpeakerPlayback.END_OF_STREAM) {
                            reachedEnd = true;
                            break;
                        }
                        int decoded = speakerPlayback.decoder.decode(packet, packet.length, pcm, frameSize);
                        if (decoded > 0) {
                            // decoded counts frames per channel, so the write size in shorts is
                            // decoded × channelCount; the final 0 is AudioTrack.WRITE_BLOCKING.
                            int write = audioTrack.write(pcm, 0, decoded * channelCount, 0);
                            if (write < 0) {
                                throw new IllegalStateException(("AudioTrack write failed: " + write).toString());
                            }
                            // Turns shorts written back into frames, for example 11520 stereo
                            // shorts into 5760 frames; the running total is what awaitDrain waits
                            // for.
                            framesWritten += write / channelCount;
                        }
                    }
                    if (reachedEnd) {
                        // The drain wait happens only after the end-of-stream sentinel; leaving
                        // through the running flag skips it.
                        drained = speakerPlayback.awaitDrain(framesWritten);
                    }
                } catch (InterruptedException interrupted) {
                    // interrupted: stop quietly
                } catch (Throwable failure) {
                    // Failures are reported only while the loop is still marked as running, so an
                    // error after an outside stop stays silent.
                    if (running.get()) {
                        String failureMessage = failure.getMessage();
                        errorCallback.invoke(failureMessage == null ? "Speaker playback failed." : failureMessage);
                    }
                } finally {
                    // wasRunning is true only if nothing cleared the flag before this point, and
                    // the callbacks below fire only in that case.
                    boolean wasRunning = running.getAndSet(false);
                    try {
                        // stop and release each have their own catch, so a failing stop still lets
                        // release run.
                        audioTrack.stop();
                    } catch (Throwable stopError) {
                        kotlin.ResultKt.createFailure(stopError);
                    }
                    try {
                        audioTrack.release();
                    } catch (Throwable releaseError) {
                        kotlin.ResultKt.createFailure(releaseError);
                    }
                    // A drained stream calls onFinished, and an ended but undrained stream reports
                    // a deadline error; an outside stop or an earlier failure adds nothing here.
                    if (wasRunning && drained) {
                        speakerPlayback.onFinished.invoke();
                    } else if (wasRunning && reachedEnd) {
                        errorCallback.invoke("AudioTrack did not drain before the playback deadline.");
                    }
                }
                return;
            case 5:
                pending.PendingTask pendingTask = (pending.PendingTask) this.target;
                Runnable runnable = pendingTask.runnable;
                // The stored runnable runs at most once because it is cleared afterwards; if it
                // throws, the field is left set.
                if (runnable != null) {
                    runnable.run();
                    pendingTask.runnable = null;
                    return;
                }
                return;
            case 6:
                ((AsrStreamSession) this.target).closeSocket(1000, "finish");
                return;
            // Cases 7 through 11 only forward the target to one method of its own or to a static
            // helper.
            case 7:
                ((CreateFileTask) this.target).e();
                return;
            case 8:
                DataHandler.b((SendDataInfo) this.target);
                return;
            case 9:
                HistoryRecordDbHelper.a((HistoryRecordDbHelper) this.target);
                return;
            case 10:
                ((TransferTask) this.target).d();
                return;
            case 11:
                ((UriTransferTask) this.target).l();
                return;
            case 12:
                actionqueue.ActionQueue actionQueue = (actionqueue.ActionQueue) this.target;
                ArrayList queue = actionQueue.pendingActions;
                while (true) {
                    // The head action is run before it is removed, so it stays in the list while
                    // it runs; draining stops as soon as the list is empty or a stop reason has
                    // been set.
                    if (queue.isEmpty() || actionQueue.stopReason != null) {
                        return;
                    } else {
                        ((actions.QueuedAction) queue.get(0)).runnable.run();
                        queue.remove(0);
                    }
                }
            case 13:
                PlayerMessage message = (PlayerMessage) this.target;
                try {
                    // acquire the message's monitor before delivery
                    synchronized (message) {
                        // A canceled message is dropped without being marked processed.
                        if (message.isCanceled()) {
                            return;
                        }
                    }
                    try {
                        message.getTarget().handleMessage(message.getType(), message.getPayload());
                    } finally {
                        // Marking the message processed in finally means it is marked even when
                        // the handler throws.
                        message.markAsProcessed(true);
                    }
                    return;
                } catch (ExoPlaybackException playbackFailure) {
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", playbackFailure);
                    // The checked playback exception is logged and rethrown unchecked, because run
                    // cannot declare it.
                    throw new RuntimeException(playbackFailure);
                }
            case 14:
                Object eventCollector = this.target;
                // Cases 14 and 17 invoke the named method on the target through LibraryAccess.
                LibraryAccess.libraryCall(eventCollector, "releaseInternal");
                return;
            case 15:
                audiooutput.OutputTracker outputTracker = (audiooutput.OutputTracker) this.target;
                // Once elapsedUs reaches 300000, the renderer's resetPending is set and the count
                // restarts at 0; below that, nothing changes.
                if (outputTracker.elapsedUs >= 300000) {
                    ((audiooutput.OutputRenderer) outputTracker.listener.renderer).resetPending = true;
                    outputTracker.elapsedUs = 0;
                    return;
                }
                return;
            case 16:
                ((PlatformViewsController) this.target).finishFrame(false);
                return;
            case 17:
                LibraryAccess.libraryCall(this.target, "maybeFinishPrepare");
                return;
            case 18:
                Object flushTracker = this.target;
                // The whole decrement and check happens under the target's lock; after shutdown
                // the count is left untouched.
                synchronized (LibraryAccess.libraryValue(flushTracker, "lock")) {
                    if (!(Boolean) LibraryAccess.libraryValue(flushTracker, "shutDown")) {
                        long pendingFlushes = (Long) LibraryAccess.libraryValue(flushTracker, "pendingFlushCount") - 1;
                        LibraryAccess.librarySet(flushTracker, "pendingFlushCount", pendingFlushes);
                        // With a count of 1 the decrement reaches 0 and flushInternal runs; with a
                        // count of 0 it reaches -1, and an IllegalStateException is stored as
                        // internalException instead of being thrown.
                        if (pendingFlushes <= 0) {
                            if (pendingFlushes < 0) {
                                IllegalStateException negativeCount = new IllegalStateException();
                                // Taking the same lock again is allowed because Java monitors are
                                // reentrant.
                                synchronized (LibraryAccess.libraryValue(flushTracker, "lock")) {
                                    LibraryAccess.librarySet(flushTracker, "internalException", negativeCount);
                                }
                            } else {
                                LibraryAccess.libraryCall(flushTracker, "flushInternal");
                            }
                        }
                    }
                }
                return;
            case 19:
                serial.SerialExecutor serialExecutor = (serial.SerialExecutor) this.target;
                Executor executor = serialExecutor.executor;
                ConcurrentLinkedQueue taskQueue = serialExecutor.queue;
                AtomicBoolean draining = serialExecutor.running;
                // compareAndSet lets only one run drain at a time; a run that loses the race
                // returns at once and leaves its task queued.
                if (draining.compareAndSet(false, true)) {
                    try {
                        // Each run handles one task, and the finally block submits a fresh
                        // runnable while tasks remain, so tasks run one at a time in queue order.
                        Runnable nextTask = (Runnable) taskQueue.poll();
                        if (nextTask != null) {
                            nextTask.run();
                        }
                        return;
                    } finally {
                        draining.set(false);
                        if (!taskQueue.isEmpty()) {
                            executor.execute(new DispatchRunnable(19, serialExecutor));
                        }
                    }
                } else {
                    return;
                }
            case 20:
                ((FlutterLoader) this.target).flutterJNI.prefetchDefaultFontManager();
                return;
            case 21:
                refresh.ResumeRefresher.refreshOnResumeStatic((refresh.ResumeRefresher) this.target);
                return;
            case 22:
                Activity activity = (Activity) this.target;
                // An activity that is already finishing is not recreated.
                if (activity.isFinishing()) {
                    return;
                }
                Handler mainHandler = (Handler) LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "mainHandler");
                Method relaunchMethod = (Method) LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "requestRelaunchActivityMethod");
                int sdkInt = Build.VERSION.SDK_INT;
                // From API 28 onward, the framework recreate is used directly.
                if (sdkInt >= 28) {
                    activity.recreate();
                    return;
                }
                // On API 26 or 27 without the relaunch method, or when neither performStop method
                // was found, control falls through to the plain recreate at the end.
                if ((sdkInt != 26 && sdkInt != 27) || relaunchMethod != null) {
                    if (LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "performStopActivity3ParamsMethod") != null || LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "performStopActivity2ParamsMethod") != null) {
                        try {
                            Object token = ((java.lang.reflect.Field) LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "tokenField")).get(activity);
                            // A missing token or activity thread also falls through to the plain
                            // recreate.
                            if (token != null) {
                                Object activityThread = ((java.lang.reflect.Field) LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "mainThreadField")).get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    // The watcher is registered before the relaunch, and both the
                                    // token assignment and the unregistration are posted to the
                                    // main handler, so they run in that order afterwards.
                                    Application.ActivityLifecycleCallbacks watcher = (Application.ActivityLifecycleCallbacks) LibraryAccess.libraryNew("androidx.core.app.ActivityRecreator$LifecycleCheckCallbacks", activity);
                                    application.registerActivityLifecycleCallbacks(watcher);
                                    mainHandler.post(() -> LibraryAccess.librarySet(watcher, "currentlyRecreatingToken", token));
                                    boolean useRelaunch = sdkInt == 26 || sdkInt == 27;
                                    try {
                                        if (useRelaunch) {
                                            // Only API 26 and 27 take the reflective relaunch,
                                            // passing the token and fixed null, zero and false
                                            // arguments.
                                            relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        mainHandler.post(() -> application.unregisterActivityLifecycleCallbacks(watcher));
                                    }
                                    return;
                                }
                            }
                        } catch (Throwable recreateError) {
                            activity.recreate();
                            return;
                        }
                    }
                }
                activity.recreate();
                return;
            case 23:
                refcount.CountedOperation countedOperation = (refcount.CountedOperation) this.target;
                // Starting at 2, the first run returns at 1 and the second signals completion at
                // 0; one more run reaches -1 and throws with that value.
                int remaining = countedOperation.pendingCount - 1;
                countedOperation.pendingCount = remaining;
                if (remaining > 0) {
                    return;
                }
                if (remaining >= 0) {
                    countedOperation.completion.signal();
                    return;
                } else {
                    throw new IllegalStateException(String.valueOf(countedOperation.pendingCount));
                }
            default:
                ((noop.NoOpTask) this.target).getClass();
                return;
        }
    }
}
