/*
 * Builds a ReportData record from a KeyResult and caller text, assigns it a random id, and hands
 * it to a ReportSubmitTask launched on ReportCache.scope. The caller gets the id back at once,
 * before the submission runs. The device type field is derived from the KeyResult's function type.
 */
package app.logging2;

import com.daltenix.eyeEar.data.KeyResult;
import com.daltenix.eyeEar.data.ReportData;
import com.daltenix.eyeEar.types.FunctionType;

import app.store.KeyStore;

import java.util.Objects;
import java.util.UUID;



public abstract class ReportBuilder {
   public static String createReport(String sessionId, String name, KeyResult data, String string, String message) {
      // A random UUID with its hyphens removed gives a 32-character hex id.
      String reportId = UUID.randomUUID().toString().replace("-", "");
      String functionType = data.getFunctionType();
      String deviceType;
      // AI_EAR maps to ear; Ai and every type other than AI_EYE map to watch; only AI_EYE maps to
      // galss.
      if (Objects.equals(functionType, FunctionType.AI_EAR.INSTANCE.getType())) {
         deviceType = "ear";
      } else if (Objects.equals(functionType, FunctionType.Ai.INSTANCE.getType())
            || !Objects.equals(functionType, FunctionType.AI_EYE.INSTANCE.getType())) {
         deviceType = "watch";
      } else {
         deviceType = "galss";
      }

      String packageName = KeyStore.getContext().getPackageName();
      String extHmData = data.getExtHmData();
      // Null string, message and extHmData values are stored as empty strings, and the six numeric
      // fields always start at zero.
      ReportData report = new ReportData(
            data.getDeviceId(),
            data.getMac(),
            data.getDeviceId(),
            sessionId,
            deviceType,
            data.getChannel(),
            name,
            "Microsoft",
            string == null ? "" : string,
            message == null ? "" : message,
            0,
            0,
            0,
            0,
            0L,
            0L,
            "ab_1.0.4.17",
            packageName,
            extHmData == null ? "" : extHmData
      );
      // The submission runs asynchronously, so a failure there does not reach this method's
      // caller.
      kotlinx.coroutines.BuildersKt.launch(ReportCache.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ReportSubmitTask(report, reportId, null));

      return reportId;
   }
}
