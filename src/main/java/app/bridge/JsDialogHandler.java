/*
 * JsDialogHandler completes a WebView JavaScript dialog from an AsyncResult. Kind 0 confirms on
 * Boolean TRUE and cancels otherwise, and any other kind confirms on success. Failures are logged
 * through PigeonApi.
 */
package app.bridge;

import android.webkit.JsResult;

import gallery.saver.PigeonApi;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class JsDialogHandler implements Function1 {
   public final int kind;
   public final PluginHolder holder;
   public final JsResult result;

   public JsDialogHandler(PluginHolder holder, JsResult result, int kind) {
      this.kind = kind;
      this.holder = holder;
      this.result = result;
   }

   @Override
   public final Object invoke(Object o) {
      switch(this.kind) {
      case 0:
         AsyncResult asyncResult = (AsyncResult)o;
         // On failure, the JsResult is neither confirmed nor cancelled.
         if(asyncResult.failed) {
            Throwable error = asyncResult.error;
            Objects.requireNonNull(error);
            PigeonApi.logError(error);
         } else {
            // A null or FALSE success value cancels the dialog.
            if(Boolean.TRUE.equals(asyncResult.successValue)) {
               this.result.confirm();
            } else {
               this.result.cancel();
            }
         }
         break;
      default:
         AsyncResult alertResult = (AsyncResult)o;
         if(alertResult.failed) {
            Throwable error = alertResult.error;
            Objects.requireNonNull(error);
            PigeonApi.logError(error);
         } else {
            // In this branch the success value is ignored; any success confirms.
            this.result.confirm();
         }
      }

      return null;
   }
}
