/*
 * Bundles many small one-argument functions behind a single Function1, chosen by kind. Some kinds
 * return null or a constant, some format a byte as two hex digits, and some climb a class
 * hierarchy or look up a declared field by reflection. One sends a device command. The last picks
 * a dispatcher out of a coroutine context element. The argument's type must match the kind, since
 * each branch casts it without a check.
 */
package app.bridge;

import android.content.res.Resources;

import app.glass.AncModeDebouncer;
import app.glass.sdk.EarbudsAudio;
import app.glass.sdk.GlassSdk;
import ai.obdanix.protocol.TranscriptSegment;
import app.media.ProxyAdapter;

import com.jieli.bluetooth.impl.rcsp.RCSPController;

import java.lang.reflect.Field;
import java.util.Arrays;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ProbeFunction implements Function1 {
    public final int kind;

    public ProbeFunction(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        Object declaredField;
        Object declaredField2;
        switch (this.kind) {
            case 0:
                return null;
            // Kinds 1 to 3 only read a static mode field and throw the value away; each returns
            // null.
            case 1:
                int hostMode = WebViewBridge.mode;
                return null;
            case 2:
                int clientMode = WebViewClientArgs.mode;
                return null;
            case 3:
                int trackerMode = DisplayTracker.mode;
                return null;
            case 4:
                String text = ((TranscriptSegment) obj).getText();
                return text;
            case 5:
                // %02x on a Byte formats a negative value as its unsigned two's-complement form,
                // so (byte) -1 gives "ff" and 10 gives "0a". Kind 6 masks with 255 before
                // formatting and gives uppercase, so -1 gives "FF".
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 6:
                return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
            case 7:
                Class<?> cls = (Class) obj;
                return cls.getSuperclass();
            case 8:
                // getDeclaredField sees only fields declared on this exact class, not inherited
                // ones. Any Throwable, not just NoSuchFieldException, becomes a failure and
                // therefore null.
                Class<?> cls2 = (Class) obj;
                // A missing field yields null instead of an exception.
                try {
                    declaredField = cls2.getDeclaredField("rcspOp");
                } catch (Throwable th) {
                    declaredField = ResultKt.createFailure(th);
                }
                return (Field) (declaredField instanceof Result.Failure ? null : declaredField);
            case 9:
                Class<?> cls3 = (Class) obj;
                return cls3.getSuperclass();
            case 10:
                Class<?> cls4 = (Class) obj;
                try {
                    declaredField2 = cls4.getDeclaredField("rcspOp");
                } catch (Throwable th2) {
                    declaredField2 = ResultKt.createFailure(th2);
                }
                return (Field) (declaredField2 instanceof Result.Failure ? null : declaredField2);
            case 11:
                // With no device in use, the callback gets an error and nothing is sent. Otherwise
                // the callback is stored under the spatializer lock, where ProxyAdapter reads it, before the
                // command goes out.
                AncModeDebouncer callback = (AncModeDebouncer) obj;
                GlassSdk.getInstance();
                EarbudsAudio earbudsAudio = EarbudsAudio.getInstance();
                if (RCSPController.getInstance().getUsingDevice() == null) {
                    EarbudsAudio.completeOnce(callback, "Device is null");
                } else {
                    synchronized (earbudsAudio.spatializer) {
                        earbudsAudio.cache = callback;
                    }
                    EarbudsAudio.sendCustomData(new byte[]{-86, -16, -31, 4, -30, 85}, new ProxyAdapter(13, earbudsAudio));
                }
                // Kind 11 returns Unit whether the device was missing or the command was sent.
                return Unit.INSTANCE;
            case 12:
                // Uppercase hex of the byte without a mask; a negative byte gives the same result
                // as kind 6.
                return String.format("%02X", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            // Kinds 13 and 14 are constant predicates, kind 16 returns its argument unchanged, and
            // kind 17 tests for null.
            case 13:
                return Boolean.FALSE;
            case 14:
                return Boolean.TRUE;
            case 15:
                Sequence sequence = (Sequence) obj;
                return sequence.iterator();
            case 16:
                return obj;
            case 17:
                return Boolean.valueOf(obj == null);
            default:
                // The element is returned only when it is a CoroutineDispatcher; any other element
                // gives null.
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                if (element instanceof CoroutineDispatcher) {
                    return (CoroutineDispatcher) element;
                }
                return null;
        }
    }
}
