/*
 * Holds the suspended state of ReportCache.uploadReports between resumptions; invokeSuspend stores
 * the delivered result, sets the sign bit of labelState and calls uploadReports again with null
 * and itself.
 */
package app.logging2;


import java.util.List;

public final class ReportLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public List reports;
   public W3.s_2 ref;
   public int index;
   public int count;
   public Object result;
   public int labelState;
   public final ReportCache owner;

   public ReportLoadContinuation(ReportCache o, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
      super(continuation);
      this.owner = o;
   }

   @Override
   public final Object invokeSuspend(Object obj) {
      this.result = obj;
      this.labelState |= Integer.MIN_VALUE;
      return owner.uploadReports(null, this);
   }
}
