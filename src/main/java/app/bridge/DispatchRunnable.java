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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one of many unrelated tasks chosen by `type`. `target` must be of the class that case casts
 * it to, or the cast throws ClassCastException. Unrecognised types fall to the default branch.
 */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Always builds a type 13 task. `internals` is not stored.
     */
    public DispatchRunnable(playback.PlaybackInternals internals, playback.TargetMessage message) {
        this.type = 13;
        this.target = message;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ReferenceCleaner referenceCleaner = (ReferenceCleaner) this.target;
                if (referenceCleaner.stopped) {
                    return;
                }
                // Drains every weak reference the collector has queued, then reposts itself. Only
                // the `stopped` check above ends this periodic chain.
                while (true) {
                    IdentityWeakRef identityWeakRef = (IdentityWeakRef) referenceCleaner.referenceQueue.poll();
                    if (identityWeakRef == null) {
                        break;
                    }
                    HashMap referenceIds = referenceCleaner.referenceIds;
                    checks.TypeChecks.checkMutableMap(referenceIds);
                    // The lookup works on a cleared reference because IdentityWeakRef then equals
                    // only itself, and its hash was fixed when it was created. A reference that is
                    // not in the map is dropped without notice.
                    Long identifier = (Long) referenceIds.remove(identityWeakRef);
                    if (identifier != null) {
                        // Removes the entry from both instance maps before the other side is told,
                        // so the identifier no longer resolves locally.
                        referenceCleaner.weakInstances.remove(identifier);
                        referenceCleaner.strongInstances.remove(identifier);
                        pigeonsupport.CallbackHolder listenerHolder = referenceCleaner.finalizationListener;
                        long longValue = identifier;
                        AlarmEvent alarmEvent = (AlarmEvent) listenerHolder.api;
                        RemovalCallback removalCallback = new RemovalCallback(longValue);
                        messaging.ChannelCodec codec = (messaging.ChannelCodec) AlarmEvent.codec.getValue();
                        messaging.Messenger messenger = alarmEvent.messenger;
                        new pigeonchannel.PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference", codec, null, 24).send(listing.Lists.single(identifier), new replies.ReplyHandler(1, removalCallback));
                    }
                }
                long cleanupInterval = referenceCleaner.cleanupInterval;
                // Reposting on every pass keeps the sweep periodic, one pass every
                // `cleanupInterval` milliseconds.
                referenceCleaner.handler.postDelayed(referenceCleaner.releaseTask, cleanupInterval);
                return;
            case 1:
                GifConverter.a((GifConverter.ResultCallback) this.target);
                return;
            case 2:
                androidx.lifecycle.C_2 processOwner = (androidx.lifecycle.C_2) this.target;
                androidx.lifecycle.v_2 registry = processOwner.f;
                if (processOwner.b == 0) {
                    processOwner.c = true;
                    registry.e(androidx.lifecycle.m_2.ON_PAUSE);
                }
                // ON_STOP needs `c`, which is set only where ON_PAUSE is dispatched, so stop never
                // comes before pause.
                if (processOwner.a == 0 && processOwner.c) {
                    registry.e(androidx.lifecycle.m_2.ON_STOP);
                    processOwner.d = true;
                    return;
                }
                return;
            case 3:
                ((deferred.DeferredAction) this.target).perform();
                return;
            case 4:
                speaker.SpeakerPlayback speakerPlayback = (speaker.SpeakerPlayback) this.target;
                callbacks.MessageCallback errorCallback = speakerPlayback.onError;
                AtomicBoolean running = speakerPlayback.running;
                AudioTrack audioTrack = speakerPlayback.audioTrack;
                audioformat.StreamFormat format = speakerPlayback.format;
                // samples per channel for 120 ms of audio
                int frameSize = (format.sampleRate * 120) / 1000;
                int channelCount = format.channelCount;
                // For example, 48000 Hz gives 5760 samples per channel, and in stereo the buffer
                // holds 11520 shorts.
                short[] pcm = new short[frameSize * channelCount];
                long framesWritten = 0;
                boolean reachedEnd = false;
                boolean drained = false;
                try {
                    while (running.get()) {
                        // Blocks until a packet arrives. An interrupt lands in the
                        // InterruptedException handler, which ends playback without reporting an
                        // error.
                        byte[] packet = (byte[]) speakerPlayback.packets.take();
                        // Compares by reference, so only the sentinel array itself ends the
                        // stream, never a packet with equal contents.
                        if (packet == speaker.SpeakerPlayback.END_OF_STREAM) {
                            reachedEnd = true;
                            break;
                        }
                        int decoded = speakerPlayback.decoder.decode(packet, packet.length, pcm, frameSize);
                        if (decoded > 0) {
                            // `write` counts shorts across all channels, so it is divided by
                            // `channelCount` to get frames. The last argument 0 is WRITE_BLOCKING.
                            int write = audioTrack.write(pcm, 0, decoded * channelCount, 0);
                            if (write < 0) {
                                throw new IllegalStateException(("AudioTrack write failed: " + write).toString());
                            }
                            framesWritten += write / channelCount;
                        }
                    }
                    if (reachedEnd) {
                        // The drain wait happens only after the end marker. Stopping by clearing
                        // `running` skips it.
                        drained = speakerPlayback.awaitDrain(framesWritten);
                    }
                } catch (InterruptedException interrupted) {
                    // interrupted: stop quietly
                } catch (Throwable failure) {
                    // Failures are reported only while still running. An error caused by an
                    // outside stop stays silent.
                    if (running.get()) {
                        String failureMessage = failure.getMessage();
                        errorCallback.invoke(failureMessage == null ? "Speaker playback failed." : failureMessage);
                    }
                } finally {
                    // getAndSet ensures the callbacks below fire only if this loop was the one to
                    // clear `running`.
                    boolean wasRunning = running.getAndSet(false);
                    try {
                        // Stop and release are guarded separately, so a failing stop still
                        // releases the track.
                        audioTrack.stop();
                    } catch (Throwable stopError) {
                        failures.Failures.capture(stopError);
                    }
                    try {
                        audioTrack.release();
                    } catch (Throwable releaseError) {
                        failures.Failures.capture(releaseError);
                    }
                    // onFinished fires only after a confirmed drain. Reaching the end without
                    // draining reports a timeout instead. An interrupt or an outside stop fires
                    // neither.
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
                if (runnable != null) {
                    runnable.run();
                    // Cleared only after a normal return, so a task that throws stays set.
                    pendingTask.runnable = null;
                    return;
                }
                return;
            case 6:
                ((com.telmeza.obtunesdk.service.provider.telmeza.internal.SessionConnection) this.target).close(1000, "finish");
                return;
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
                    if (queue.isEmpty() || actionQueue.stopReason != null) {
                        return;
                    } else {
                        ((actions.QueuedAction) queue.get(0)).runnable.run();
                        queue.remove(0);
                    }
                }
            case 13:
                playback.TargetMessage message = (playback.TargetMessage) this.target;
                try {
                    // acquire the message's monitor before delivery
                    synchronized (message) {
                    }
                    try {
                        message.target.handleMessage(message.type, message.payload);
                    } finally {
                        // Marked processed in `finally`, so waiters are released even when the
                        // handler throws.
                        message.markProcessed(true);
                    }
                    return;
                } catch (playback.PlaybackFailure playbackFailure) {
                    logging.Logs.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", playbackFailure);
                    // The checked failure is logged, then rethrown unchecked because run() cannot
                    // declare it.
                    throw new RuntimeException(playbackFailure);
                }
            case 14:
                analytics.EventCollector eventCollector = (analytics.EventCollector) this.target;
                // The event is sent before the listeners are released, so they still receive it.
                eventCollector.sendEvent(eventCollector.currentEventTime(), 1028, new analytics.EventAction(13));
                eventCollector.listeners.release();
                return;
            case 15:
                audiooutput.OutputTracker outputTracker = (audiooutput.OutputTracker) this.target;
                // The threshold is 300000 µs, which is 300 ms. Reaching it flags a reset and
                // restarts the count from zero.
                if (outputTracker.elapsedUs >= 300000) {
                    ((audiooutput.OutputRenderer) outputTracker.listener.renderer).resetPending = true;
                    outputTracker.elapsedUs = 0;
                    return;
                }
                return;
            case 16:
                ((io.flutter.plugin.platform.s_2) this.target).d(false);
                return;
            case 17:
                ((mediasource.PeriodLoader) this.target).buildTrackGroups();
                return;
            case 18:
                codecstate.FlushTracker flushTracker = (codecstate.FlushTracker) this.target;
                // The decrement is ignored after shutdown. At zero the tracker flushes. Below zero
                // an IllegalStateException is stored as the pending error instead of being thrown.
                // The nested lock is the same reentrant monitor.
                synchronized (flushTracker.lock) {
                    if (!flushTracker.shutDown) {
                        long pendingFlushes = flushTracker.pendingFlushes - 1;
                        flushTracker.pendingFlushes = pendingFlushes;
                        if (pendingFlushes <= 0) {
                            if (pendingFlushes < 0) {
                                IllegalStateException negativeCount = new IllegalStateException();
                                synchronized (flushTracker.lock) {
                                    flushTracker.pendingError = negativeCount;
                                }
                            } else {
                                flushTracker.flush();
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
                // Only one drain runs at a time. A dispatch that loses the compareAndSet returns
                // at once.
                if (draining.compareAndSet(false, true)) {
                    try {
                        Runnable nextTask = (Runnable) taskQueue.poll();
                        if (nextTask != null) {
                            nextTask.run();
                        }
                        return;
                    } finally {
                        draining.set(false);
                        if (!taskQueue.isEmpty()) {
                            // Runs one task per dispatch and resubmits while work remains. Tasks
                            // therefore run one at a time in queue order, even when a task throws.
                            executor.execute(new DispatchRunnable(19, serialExecutor));
                        }
                    }
                } else {
                    return;
                }
            case 20:
                ((startup.StartupTask) this.target).owner.flutterJNI.prefetchDefaultFontManager();
                return;
            case 21:
                refresh.ResumeRefresher.refreshOnResumeStatic((refresh.ResumeRefresher) this.target);
                return;
            case 22:
                Activity activity = (Activity) this.target;
                if (activity.isFinishing()) {
                    return;
                }
                Handler mainHandler = recreation.ActivityRecreateHelper.mainHandler;
                Method relaunchMethod = recreation.ActivityRecreateHelper.relaunchMethod;
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 28) {
                    activity.recreate();
                    return;
                }
                // On API 26 and 27 the reflective path needs `relaunchMethod`. Without it, plain
                // recreate() is used.
                if ((sdkInt != 26 && sdkInt != 27) || relaunchMethod != null) {
                    if (recreation.ActivityRecreateHelper.performStopMethod != null || recreation.ActivityRecreateHelper.performStopCompatMethod != null) {
                        try {
                            Object token = recreation.ActivityRecreateHelper.tokenField.get(activity);
                            if (token != null) {
                                Object activityThread = recreation.ActivityRecreateHelper.mainThreadField.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    recreation.RecreateWatcher watcher = new recreation.RecreateWatcher(activity);
                                    // The watcher is registered before recreating. Its removal is
                                    // posted in `finally`, so it is undone even if the relaunch
                                    // throws.
                                    application.registerActivityLifecycleCallbacks(watcher);
                                    mainHandler.post(new posting.PostedAction(watcher, token, 7));
                                    boolean useRelaunch = sdkInt == 26 || sdkInt == 27;
                                    try {
                                        if (useRelaunch) {
                                            // The argument list must match the reflected method's
                                            // parameters exactly, or invoke throws and the catch
                                            // falls back to recreate().
                                            relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        mainHandler.post(new posting.PostedAction(application, watcher, 8));
                                    }
                                    return;
                                }
                            }
                        } catch (Throwable recreateError) {
                            // Any reflection failure, or a missing token or thread, ends in a
                            // plain recreate().
                            activity.recreate();
                            return;
                        }
                    }
                }
                activity.recreate();
                return;
            case 23:
                refcount.CountedOperation countedOperation = (refcount.CountedOperation) this.target;
                int remaining = countedOperation.pendingCount - 1;
                countedOperation.pendingCount = remaining;
                if (remaining > 0) {
                    return;
                }
                // Exactly zero signals completion. Below zero means more decrements than expected
                // and throws with the count.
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
