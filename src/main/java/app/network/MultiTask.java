/*
 * Runnable that does one of several small jobs picked by kind, with target and argument holding
 * whatever that job needs, cast to the expected types only inside run. The jobs cover resuming
 * coroutines, font and soft-input callbacks, a Consumer call, turning a network scan's device list
 * into JSON for a Flutter MethodChannel result, a limited-dispatcher worker loop, and steps of
 * activity recreation. Several jobs reach library fields and methods by name through
 * LibraryAccess, so a mismatch between kind and the objects passed in shows up as a
 * ClassCastException at run time.
 */
package app.network;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Window;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import app.bridge.LibraryAccess;
import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.DispatchException;
import kotlinx.coroutines.internal.DispatchedContinuationKt;
import kotlinx.coroutines.internal.LimitedDispatcher;
import scanner.EventListenerFactory;
import scanner.NetworkDevice;
import scanner.ScanTask;

public final class MultiTask implements Runnable {
    public final int kind;
    public final Object argument;
    /**
     * Not final because the worker loop of kind 6 swaps in each next task before running it.
     */
    public Object target;

    /**
     * Same as the other constructor but with kind first and argument before target.
     */
    public MultiTask(int kind, Object argument, Object target, boolean marker) {
        super();
        this.kind = kind;
        this.argument = argument;
        this.target = target;
    }

    public MultiTask(Object target, Object argument, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch(this.kind) {
            case 0:
                // Resumes the continuation through its interceptor with a failed result, so the
                // waiting coroutine sees the argument thrown from its suspension point.
                IntrinsicsKt.intercepted((Continuation) this.target).resumeWith(ResultKt.createFailure((Throwable) this.argument));
                return;
            case 1: {
                Object callback = this.target;
                Typeface typeface = (Typeface) this.argument;
                // The font callback is read from a field of the target by name; if it is null the
                // typeface is dropped.
                ResourcesCompat.FontCallback listener = (ResourcesCompat.FontCallback) LibraryAccess.libraryValue(callback, "mFontCallback");
                if (listener != null) {
                    listener.onFontRetrieved(typeface);
                }

                return;
            }
            case 2:
                ((Consumer) this.target).accept(this.argument);
                return;
            case 3:
                try {
                    Window window = ((Activity) this.target).getWindow();
                    if (window != null) {
                        // The argument is unboxed from Integer, so a null argument throws here and
                        // is swallowed by the catch.
                        window.setSoftInputMode((Integer) this.argument);
                    }
                } catch (Exception ignored) {
                    // the soft input mode is best effort
                }

                return;
            case 4: {
                EventListenerFactory factory = ((ScanTask) this.argument).listenerFactory;
                ArrayList devices = (ArrayList) this.target;
                MethodChannel.Result result = (MethodChannel.Result) factory.result;

                try {
                    JSONArray array = new JSONArray();

                    for (NetworkDevice device : (ArrayList<NetworkDevice>) devices) {
                        JSONObject object = new JSONObject();
                        boolean reachable = device.reachable;
                        Boolean include = Boolean.TRUE;
                        // When reachableOnly is set, unreachable devices are skipped; with it
                        // false, a list of three devices yields a three-element JSON array
                        // whatever their reachability.
                        if ((Boolean) factory.reachableOnly && !reachable) {
                            include = Boolean.FALSE;
                        }

                        if (include) {
                            try {
                                object.put("IPAddr", device.ipAddress);
                                object.put("HWAddr", device.hardwareAddress);
                                object.put("Device", device.deviceName);
                                object.put("isReachable", device.reachable);
                            } catch (JSONException e) {
                                result.error("Exception", e.getMessage(), null);
                            }

                            array.put(object);
                        }
                    }

                    // The result carries the array serialized as a string.
                    result.success(array.toString());
                } catch (Exception e) {
                    result.error("Exception", e.getMessage(), null);
                }

                return;
            }
            case 5:
                ((CancellableContinuation) this.argument).resumeUndispatched((CoroutineDispatcher) this.target, Unit.INSTANCE);
                return;
            case 6: {
                int runCount = 0;

                try {
                    while (true) {
                        try {
                            ((Runnable) this.target).run();
                        } catch (Throwable e) {
                            // Task failures are reported to the global coroutine handler and do
                            // not stop the loop.
                            CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, e);
                        }

                        // Takes the next queued task from the dispatcher by name; null ends the
                        // loop and the run.
                        Runnable next = (Runnable) LibraryAccess.libraryCall(this.argument, "obtainTaskOrDeallocateWorker");
                        if (next == null) {
                            return;
                        }

                        this.target = next;
                        // after 16 tasks in a row the worker hands itself back if the dispatcher asks for it
                        if (++runCount < 16) {
                            continue;
                        }

                        LimitedDispatcher owner = (LimitedDispatcher) this.argument;
                        CoroutineDispatcher dispatcher = (CoroutineDispatcher) LibraryAccess.libraryValue(owner, "dispatcher");
                        boolean dispatchNeeded;
                        try {
                            dispatchNeeded = dispatcher.isDispatchNeeded(owner);
                        } catch (Throwable e) {
                            // Wrapping keeps the failing dispatcher and the owner together in the
                            // exception that reaches the outer catch.
                            throw new DispatchException(e, dispatcher, owner);
                        }

                        if (!dispatchNeeded) {
                            continue;
                        }

                        LimitedDispatcher current = (LimitedDispatcher) this.argument;
                        // Posts this same runnable back to the underlying dispatcher and returns,
                        // so the pending task already stored in target runs when the dispatcher
                        // next schedules this worker.
                        DispatchedContinuationKt.safeDispatch((CoroutineDispatcher) LibraryAccess.libraryValue(current, "dispatcher"), current, this);
                        return;
                    }
                } catch (Throwable e) {
                    // Any throwable escaping the loop, including a DispatchException, lowers the
                    // running-worker count under the allocation lock before it is rethrown, so the
                    // dispatcher stops counting this worker.
                    LimitedDispatcher owner = (LimitedDispatcher) this.argument;
                    synchronized (LibraryAccess.libraryValue(owner, "workerAllocationLock")) {
                        ((AtomicIntegerFieldUpdater) LibraryAccess.libraryStatic("kotlinx.coroutines.internal.LimitedDispatcher", "runningWorkers$volatile$FU")).decrementAndGet(owner);
                    }
                    throw sneakyThrow(e);
                }
            }
            case 7:
                LibraryAccess.librarySet(this.target, "currentlyRecreatingToken", this.argument);
                return;
            case 8:
                ((Application) this.target).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) this.argument);
                return;
            default:
                Object token = this.argument;
                Object receiver = this.target;

                try {
                    // Prefers the three-parameter stop method, which also takes a reason string,
                    // and falls back to the two-parameter one when it is null.
                    Method stopWithReason = (Method) LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "performStopActivity3ParamsMethod");
                    if (stopWithReason != null) {
                        stopWithReason.invoke(receiver, token, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        ((Method) LibraryAccess.libraryStatic("androidx.core.app.ActivityRecreator", "performStopActivity2ParamsMethod")).invoke(receiver, token, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown; other runtime exceptions are dropped silently.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable e) {
                    // Reflection failures such as InvocationTargetException are not
                    // RuntimeExceptions, so they land here and are only logged.
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", e);
                }
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
