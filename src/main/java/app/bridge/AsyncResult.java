/*
 * AsyncResult splits a Kotlin Result value in two. A Result.Failure yields failed and its
 * exception, and any other value becomes successValue.
 */
package app.bridge;

import kotlin.Result;

public final class AsyncResult {

   public final Object value;
   public final Object successValue;
   public final Throwable error;
   public final boolean failed;

   public AsyncResult(Object value) {
      this.value = value;
      boolean isFailure = value instanceof Result.Failure;
      this.successValue = isFailure?null:value;
      this.error = isFailure?((Result.Failure) value).exception:null;
      this.failed = isFailure;
   }
}
