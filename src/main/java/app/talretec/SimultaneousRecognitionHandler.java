/*
 * Turns each simultaneous recognition callback into an onSimultaneousRecognition event on the
 * bridge plugin. Reason, text, qid and index are passed through unchanged under keys of the same
 * names.
 */
package app.talretec;

import app.audio.external.SimultaneousCallback;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

public final class SimultaneousRecognitionHandler implements Function4<Object, Object, Object, Object, Unit> {
    public final SimultaneousCallback $callback;

    public SimultaneousRecognitionHandler(SimultaneousCallback simultaneousCallback) {
        this.$callback = simultaneousCallback;
    }

    @Override
    public final Unit invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        String str4 = (String) obj;
        String str5 = (String) obj2;
        String str6 = (String) obj3;
        Integer num = (Integer) obj4;
        // Reason, text and qid must be non-null or the call throws before any event is sent. The
        // index is passed on even if null.
        Intrinsics.checkNotNullParameter(str4, "reason");
        Intrinsics.checkNotNullParameter(str5, "text");
        Intrinsics.checkNotNullParameter(str6, "qid");
        this.$callback.plugin.emitEvent(MapsKt.mapOf(
                new Pair("reason", str4),
                new Pair("text", str5),
                new Pair("qid", str6),
                new Pair("index", num)), "onSimultaneousRecognition");
        return Unit.INSTANCE;
    }
}
