package app.talretec;

import app.media.ProxyAdapter;
import channel.MethodResult;
import java.util.LinkedHashMap;
import java.util.Map;

// 识别结果回调处理器
public final class RecognitionResultHandler implements V3.b_2 {
    /**
     * Mode 0 treats the string as an error message; any other value treats it as a JSON reply.
     */
    public final int mode;
    public final ProxyAdapter session;

    public RecognitionResultHandler(ProxyAdapter session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        switch (this.mode) {
            case 0:
                W3.j_2.e(str, "error");
                this.session.onError(str);
                break;
            default:
                W3.j_2.e(str, "json");
                // Holds data.resultMind as a string. It stays null when the text is not a JSON
                // object, has no "data" map, or parsing throws.
                Object result;
                try {
                    Object parsed = g2.e_2.a(str, Map.class);
                    Map map = parsed instanceof Map ? (Map) parsed : null;
                    Object obj2 = map != null ? map.get("data") : null;
                    Map map2 = obj2 instanceof Map ? (Map) obj2 : null;
                    if (map2 != null) {
                        Object obj3 = map2.get("resultMind");
                        result = obj3 != null ? obj3.toString() : null;
                    } else {
                        result = null;
                    }
                } catch (Throwable th) {
                    result = r2.d_2.k(th);
                }
                // A parse failure wrapped by r2.d_2.k becomes null here, so the cast never sees
                // the failure object.
                String str3 = (String) (result instanceof H3.i_2 ? null : result);
                // Success is reported even when resultMind is null; rawJson always carries the
                // untouched input.
                Map resultMap = new LinkedHashMap<>();
                resultMap.put("rawJson", str);
                resultMap.put("resultMind", str3);
                ((MethodResult) this.session.target).success(resultMap);
                break;
        }
        return H3.p_2.a;
    }
}
