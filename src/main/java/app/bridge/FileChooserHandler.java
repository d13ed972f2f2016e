/*
 * FileChooserHandler is a Function1 serving one of two flows, chosen by the constructor. Kind 0
 * takes an AsyncResult of chosen file paths and, when crop is set, passes them as Uris to a
 * WebView ValueCallback; failures are logged through PigeonApi. Kind 1 takes permission grant
 * codes, reduces them to a PermissionResult, passes that to the callback and returns TRUE.
 */
package app.bridge;

import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import gallery.saver.PigeonApi;
import permission.PermissionHelper;
import permission.PermissionResult;

import kotlin.jvm.functions.Function1;

public final class FileChooserHandler implements Function1 {
   public final int kind;
   public final Object target;
   /**
    * In kind 0, crop decides whether paths are passed on at all. In kind 1, it decides whether a
    * granted first entry can yield UPGRADE_TO_FINE.
    */
   public final boolean crop;
   public final Object callback;

   public FileChooserHandler(PluginHolder target, boolean crop, ValueCallback callback) {
      this.kind = 0;
      this.target = target;
      this.crop = crop;
      this.callback = callback;
   }

   public FileChooserHandler(PermissionHelper target, Function1 callback, boolean crop) {
      this.kind = 1;
      this.target = target;
      this.callback = callback;
      this.crop = crop;
   }

   @Override
   public final Object invoke(Object o) {
      switch(this.kind) {
      case 0: {
         ValueCallback valueCallback = (ValueCallback)this.callback;
         AsyncResult asyncResult = (AsyncResult)o;
         // On failure, valueCallback is not called.
         if(asyncResult.failed) {
            Throwable error = asyncResult.error;
            Objects.requireNonNull(error);
            PigeonApi.logError(error);
         } else {
            List paths = (List)asyncResult.successValue;
            Objects.requireNonNull(paths);
            // When crop is false, the paths are dropped and valueCallback is not called.
            if(this.crop) {
               Uri[] uris = new Uri[paths.size()];
               // Paths are parsed in list order, so uris keeps that order. An empty list gives an
               // empty array.
               for(int index = 0; index < paths.size(); index++) {
                  uris[index] = Uri.parse((String)paths.get(index));
               }
               valueCallback.onReceiveValue(uris);
            }
         }
         return null;
      }
      default: {
         PermissionHelper helper = (PermissionHelper)this.target;
         Function1 resultCallback = (Function1)this.callback;
         int[] grants = (int[])o;
         Log.d(helper.tag, "permissionResultCallback: args(" + grants + ")");
         int length = grants.length;
         int index = 0;
         PermissionResult result;
         // Granted only if every entry is granted; otherwise a granted first entry upgrades to fine.
         while(true) {
            if(index >= length) {
               result = PermissionResult.GRANTED;
               break;
            }

            if(grants[index] == 0) {
               index++;
               continue;
            }

            // Take grants {0, -1} with crop true: the loop stops at index 1, grants[0] is 0, and
            // the result is UPGRADE_TO_FINE. With crop false, or with {-1, 0}, the result is
            // DENIED. An empty array exits the loop at once and gives GRANTED.
            if(this.crop) {
               if(grants.length == 0) {
                  throw new NoSuchElementException("Array is empty.");
               }

               if(grants[0] == 0) {
                  result = PermissionResult.UPGRADE_TO_FINE;
                  break;
               }
            }

            result = PermissionResult.DENIED;
            break;
         }

         resultCallback.invoke(result);
         return Boolean.TRUE;
      }
      }
   }
}
