package app.talretec;

import app.audio.external.SimultaneousCallback;
import java.util.Map;

/**
 * The first and third arguments are checked but not emitted. The event carries only the
 * translation map, index and originalText, any of which may be null.
 */
public final class SimultaneousTranslationHandler implements V3.f_2 {
    public final SimultaneousCallback $callback;

    public SimultaneousTranslationHandler(SimultaneousCallback simultaneousCallback) {
        this.$callback = simultaneousCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        String str = (String) obj;
        Map map2 = (Map) obj2;
        String str2 = (String) obj3;
        Integer num = (Integer) obj4;
        String str3 = (String) obj5;
        W3.j_2.e(str, "<unused var>");
        W3.j_2.e(str2, "<unused var>");
        this.$callback.plugin.emitEvent(I3.A_2.L(
                new H3.h_2("translation", map2),
                new H3.h_2("index", num),
                new H3.h_2("originalText", str3)), "onSimultaneousTranslation");
        return H3.p_2.a;
    }
}
