package app.talretec;

import app.audio.external.SimultaneousCallback;

/**
 * Forwards each recognition update as an onSimultaneousRecognition event; the index may be null.
 */
public final class SimultaneousRecognitionHandler implements V3.e_2 {
    public final SimultaneousCallback $callback;

    public SimultaneousRecognitionHandler(SimultaneousCallback simultaneousCallback) {
        this.$callback = simultaneousCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        String str4 = (String) obj;
        String str5 = (String) obj2;
        String str6 = (String) obj3;
        Integer num = (Integer) obj4;
        W3.j_2.e(str4, "reason");
        W3.j_2.e(str5, "text");
        W3.j_2.e(str6, "qid");
        this.$callback.plugin.emitEvent(I3.A_2.L(
                new H3.h_2("reason", str4),
                new H3.h_2("text", str5),
                new H3.h_2("qid", str6),
                new H3.h_2("index", num)), "onSimultaneousRecognition");
        return H3.p_2.a;
    }
}
