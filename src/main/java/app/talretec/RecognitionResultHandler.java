/*
 * Handles a recognition callback in one of two modes. Mode 0 forwards the string to the session as
 * an error. Any other mode treats it as JSON, extracts data.resultMind, and replies to the pending
 * Flutter method call with both the raw text and that value.
 */
package app.talretec;

import app.media.ProxyAdapter;
import io.flutter.plugin.common.MethodChannel;
import com.google.gson.Gson;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// 识别结果回调处理器
public final class RecognitionResultHandler implements Function1<Object, Unit> {
    /**
     * 0 selects the error path; every other value selects the JSON result path.
     */
    public final int mode;
    public final ProxyAdapter session;

    public RecognitionResultHandler(ProxyAdapter session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Unit invoke(Object obj) {
        String str = (String) obj;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(str, "error");
                this.session.onError(str);
                break;
            default:
                Intrinsics.checkNotNullParameter(str, "json");
                Object result;
                try {
                    // Gson maps JSON numbers to Double, so {"data":{"resultMind":3}} yields "3.0".
                    // A missing or non-object data gives null.
                    Object parsed = new Gson().fromJson(str, Map.class);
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
                    result = ResultKt.createFailure(th);
                }
                // A parse failure wrapped by createFailure becomes null here, so the cast never sees
                // the failure object.
                String str3 = (String) (result instanceof Result.Failure ? null : result);
                // The reply keeps rawJson before resultMind and always carries the raw text, even
                // when parsing failed. It is sent through the session's target cast to
                // MethodChannel.Result, so any other target type throws ClassCastException.
                Map resultMap = new LinkedHashMap<>();
                resultMap.put("rawJson", str);
                resultMap.put("resultMind", str3);
                ((MethodChannel.Result) this.session.target).success(resultMap);
                break;
        }
        return Unit.INSTANCE;
    }
}
