/*
 * Holds the suspended state of ReportCache.flushReports; invokeSuspend stores the result, sets the
 * sign bit of resultState and re-enters flushReports with itself.
 */
package app.logging2;

public final class ReportSubmitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object data;
   public int resultState;
   public Object result;
   public v5.c_2 flow;
   public boolean isFirstPage;

   public ReportSubmitContinuation(kotlin.coroutines.Continuation continuation) {
      super(continuation);
   }

   @Override
   public final Object invokeSuspend(Object obj) {
      this.result = obj;
      this.resultState |= Integer.MIN_VALUE;
      return ReportCache.INSTANCE.flushReports(this);
   }
}
