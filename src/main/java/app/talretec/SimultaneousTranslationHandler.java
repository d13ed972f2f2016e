/*
 * Turns each simultaneous translation callback into an onSimultaneousTranslation event on the
 * bridge plugin. The event carries the translation map, the index and the original text.
 */
package app.talretec;

import app.audio.external.SimultaneousCallback;
import java.util.Map;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;

public final class SimultaneousTranslationHandler implements Function5<Object, Object, Object, Object, Object, Unit> {
    public final SimultaneousCallback $callback;

    public SimultaneousTranslationHandler(SimultaneousCallback simultaneousCallback) {
        this.$callback = simultaneousCallback;
    }

    @Override
    public final Unit invoke(Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        String str = (String) obj;
        Map map2 = (Map) obj2;
        String str2 = (String) obj3;
        Integer num = (Integer) obj4;
        String str3 = (String) obj5;
        // The first and third arguments are only null-checked, never forwarded. The map, index and
        // original text go into the event without checks, so any of them may be null there.
        Intrinsics.checkNotNullParameter(str, "<unused var>");
        Intrinsics.checkNotNullParameter(str2, "<unused var>");
        this.$callback.plugin.emitEvent(MapsKt.mapOf(
                new Pair("translation", map2),
                new Pair("index", num),
                new Pair("originalText", str3)), "onSimultaneousTranslation");
        return Unit.INSTANCE;
    }
}
