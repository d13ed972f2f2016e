package app.bridge;

import core.Failure;
import core.Result;

public final class AsyncResult {

   public final Object value;
   public final Object successValue;
   public final Throwable error;
   public final boolean failed;

   /**
    * successValue is null whenever failed is true; error comes from Result.exceptionOrNull.
    */
   public AsyncResult(Object value) {
      this.value = value;
      boolean isFailure = value instanceof Failure;
      this.successValue = isFailure?null:value;
      this.error = Result.exceptionOrNull(value);
      this.failed = isFailure;
   }
}
